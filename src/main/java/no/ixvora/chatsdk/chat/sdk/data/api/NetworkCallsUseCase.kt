/*
 * Runs suspending network work on an injected dispatcher and turns its outcome into a Result, so
 * callers handle failures as values instead of catching exceptions. Each failure is sorted by
 * exception type into a log level and an error_type tag. It is then sent to SentryHelper with an
 * action tag of network_call before being returned as Result.failure.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.SentryHelper

open class NetworkCallsUseCase(private val dispatcher: CoroutineDispatcher) {
    /**
     * Runs [block] on the dispatcher and wraps its outcome in a [Result];
     * any exception other than cancellation is logged, reported and returned as a failure.
     */
    suspend fun <T> wrapResult(block: suspend () -> T): Result<T> {
        // withContext moves block onto the injected dispatcher and suspends the caller until it
        // finishes, so callers can invoke wrapResult from any context.
        return withContext(dispatcher) {
            try {
                Result.success(block())
            } catch (e: CancellationException) {
                // CancellationException extends Exception, so this catch must stay first;
                // otherwise a cancelled coroutine would be logged, reported and returned as an
                // ordinary failure instead of propagating cancellation. Throwables that are not
                // Exceptions are not caught at all.
                throw e
            } catch (e: Exception) {
                // A fresh mutable map is built per failure so each report gets only its own
                // error_type added to the shared action tag.
                val tags = mutableMapOf("action" to "network_call")
                when (e) {
                    is UnknownHostException -> {
                        Logger.log(LogLevelEnum.DEBUG, "NetworkCalls", "Network unavailable: ${e.message}")
                        tags["error_type"] = "unknown_host"
                        SentryHelper.reportError(e, null, tags)
                    }
                    is ConnectException -> {
                        Logger.log(LogLevelEnum.DEBUG, "NetworkCalls", "Connection failed: ${e.message}")
                        tags["error_type"] = "connect_exception"
                        SentryHelper.reportError(e, null, tags)
                    }
                    is SocketTimeoutException -> {
                        Logger.log(LogLevelEnum.DEBUG, "NetworkCalls", "Request timed out: ${e.message}")
                        tags["error_type"] = "timeout"
                        SentryHelper.reportError(e, null, tags)
                    }
                    is SSLException -> {
                        // Only SSL failures log at WARNING; the three connectivity cases above log
                        // at DEBUG, but all four are still reported with their own error_type.
                        Logger.log(LogLevelEnum.WARNING, "NetworkCalls", "SSL error: ${e.message}")
                        tags["error_type"] = "ssl_error"
                        SentryHelper.reportError(e, null, tags)
                    }
                    else -> {
                        Logger.log(LogLevelEnum.ERROR, "NetworkCalls", "Unexpected error: ${e.message}")
                        // Only this catch-all branch prints a stack trace, because the type gives
                        // no hint of the cause.
                        e.printStackTrace()
                        tags["error_type"] = "unexpected"
                        SentryHelper.reportError(e, null, tags)
                    }
                }
                // The caught exception is returned unchanged inside the failure, so callers can
                // inspect its type themselves.
                Result.failure(e)
            }
        }
    }
}
