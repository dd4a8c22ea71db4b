/*
 * Filters log messages by the session's location and verbose flag, pretty-prints messages that
 * look like JSON, and forwards them to Android's Log at the matching priority. The shorter log
 * overloads all funnel into the one taking a string tag, defaulting to DEBUG and the misc
 * category.
 */
package no.ixvora.chatsdk.chat.core

import android.util.Log
import no.ixvora.chatsdk.chat.sdk.data.core.LocationEnum
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import org.json.JSONArray
import org.json.JSONObject

object Logger {

    // Dynamically fetch the value of "whereAmI" from the session object
    private fun shouldLog(logLevelEnum: LogLevelEnum): Boolean {
        return try {
            val session = MyIsolatedKoinContext.koin.getOrNull<Session>()
            val whereAmI = session?.whereAmI
            val verboseLogging = session?.verboseLogging ?: false
            // For example, at LOCAL every level logs. Elsewhere, DEBUG logs only with verbose
            // logging on, and VERBOSE never does. With no Session registered, whereAmI is null and
            // verbose is false, so only INFO, WARNING and ERROR pass.
            when (whereAmI) {
                LocationEnum.LOCAL -> true
                else -> if (!verboseLogging) {
                    logLevelEnum in listOf(LogLevelEnum.INFO, LogLevelEnum.WARNING, LogLevelEnum.ERROR)
                } else {
                    logLevelEnum != LogLevelEnum.VERBOSE
                }
            }
        } catch (e: Exception) {
            // This is reached if the Koin lookup throws, for instance before the koin property has
            // been set; then only warnings and errors pass.
            logLevelEnum in listOf(LogLevelEnum.WARNING, LogLevelEnum.ERROR)
        }
    }

    fun log(
        level: LogLevelEnum,
        tag: String,
        message: String
    ) {
        if (shouldLog(level)) {
            var m = message
            // Only text starting with a brace or bracket is parsed; anything that fails to parse
            // is logged unchanged.
            if (m.trim().startsWith("{") || m.trim().startsWith("[")) {
                m = prettyPrintJson(m)
            }
            when (level) {
                LogLevelEnum.VERBOSE -> Log.v(tag, m)
                LogLevelEnum.DEBUG -> Log.d(tag, m)
                LogLevelEnum.INFO -> Log.i(tag, m)
                LogLevelEnum.WARNING -> Log.w(tag, m)
                LogLevelEnum.ERROR -> Log.e(tag, m)
            }
        }
    }

    fun log(
        level: LogLevelEnum,
        tag: LoggerEnum,
        message: String
    ) {
        log(level, tag.toString(), message)
    }

    fun log(
        category: LoggerEnum,
        message: String
    ) {
        log(LogLevelEnum.DEBUG, category, message)
    }

    fun log(
        message: String
    ) {
        log(LogLevelEnum.DEBUG, LoggerEnum.misc, message)
    }

    /**
     * An object is tried first and then an array, so "[1,2]" fails as an object and prints as an
     * indented array.
     */
    fun prettyPrintJson(json: String): String {
        return try {
            val jsonObject = JSONObject(json)
            jsonObject.toString(4) // Pretty print with an indentation of 4 spaces
        } catch (e: Exception) {
            try {
                val jsonArray = JSONArray(json)
                jsonArray.toString(4) // Pretty print with an indentation of 4 spaces
            } catch (e: Exception) {
                json // Return the original string if it's not valid JSON
            }
        }
    }
}
