/*
 * Fetches messages newer than a given instant and hands the outcome to one of two callbacks. The
 * date is turned into a UTC ISO-style string before LatestMessagesResult sends it. A thrown
 * failure is logged and then rejected. A non-2xx response or an empty body is rejected with a
 * KindlySDKError.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.sdk.data.core.KindlySDKError
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.LatestMessageDTO

internal suspend fun NetworkCalls.getLatestMessagesRequest(since: Date, reject: (Throwable) -> Unit, resolve: (response: LatestMessageDTO) -> Unit) {

    // The Z is a literal character, so the time zone must be set to UTC first. Then the same
    // instant gives the same string on any device.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    dateFormat.timeZone = TimeZone.getTimeZone("UTC")
    val formattedString = dateFormat.format(since)
    wrapResult {
        LatestMessagesResult(this, formattedString)()
    }.onFailure { exception ->
        Logger.log(
            LogLevelEnum.ERROR,
            "NetworkCalls",
            "failed to get latest messages: ${exception.localizedMessage}"
        )
        reject(exception)
    }.onSuccess { response ->
        if (response.isSuccessful) {
            val body = response.body()
            if (body != null) {
                resolve(body)
            } else {
                // A successful status with no body is treated as invalid data.
                reject(KindlySDKError.InvalidData)
            }
        } else {
            // Carries the HTTP code and status message.
            reject(KindlySDKError.ApiError(response.code(), response.message()))
        }
    }
}
