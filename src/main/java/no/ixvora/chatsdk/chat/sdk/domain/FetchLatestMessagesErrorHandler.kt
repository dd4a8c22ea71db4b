/*
 * Handles a failed fetch of the latest messages. While retries remain, it schedules another
 * attempt with exponential backoff; once they are used up, it logs and reports the final failure.
 * The handler is itself a (Throwable) -> Unit, so it can be passed straight in as an error
 * callback. Each instance carries the attempt number it was built for, and a retry goes through
 * retryFetchLatestMessages, which calls back into the manager with that number plus one.
 */
package no.ixvora.chatsdk.chat.sdk.domain

import java.util.Date

import kotlin.math.pow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.SentryHelper

internal class FetchLatestMessagesErrorHandler(
    private val retryCount: Int,
    private val maxRetries: Int,
    private val manager: ChatManager,
    private val lastMessageDate: Date
) : (Throwable) -> Unit {

    override operator fun invoke(error: Throwable) {
        // With a maxRetries of zero, the first failure is already final.
        if (retryCount < maxRetries) {
            // Waits 2^retryCount seconds: attempt 0 waits 1000 ms and attempt 2 waits 4000 ms.
            val backoffDelay = 2.0.pow(retryCount.toDouble()).toLong() * 1000 // Exponential backoff in milliseconds
            // Whole seconds, used only in the log text and the Sentry extras.
            val seconds = backoffDelay / 1000

            Logger.log(
                LogLevelEnum.ERROR,
                manager.tag,
                "Error fetching latest messages: ${error.message}. Retry ${retryCount + 1}/$maxRetries in $seconds seconds..."
            )

            // 🔍 SENTRY REPORTING: Report retry attempt with exponential backoff
            SentryHelper.reportError(
                throwable = error,
                tags = mapOf(
                    "error_type" to "latest_fetch_failed_retrying"
                ),
                extras = mapOf(
                    "last_message_date" to lastMessageDate.toString(),
                    "retry_count" to retryCount.toString(),
                    "backoff_delay" to seconds.toString()
                )
            )

            // Schedule retry with exponential backoff
            CoroutineScope(manager.dispatcher).launch {
                // Runs in a new scope on the manager's dispatcher, so invoke returns at once and
                // the wait happens elsewhere.
                retryFetchLatestMessages(
                    backoffDelay = backoffDelay,
                    manager = manager,
                    retryCount = retryCount
                )
            }
        } else {
            Logger.log(
                LogLevelEnum.ERROR,
                manager.tag,
                "Error fetching latest messages after $maxRetries retries: ${error.message}"
            )

            // 🔍 SENTRY REPORTING: Report final failure after all retries exhausted
            SentryHelper.reportError(
                throwable = error,
                tags = mapOf(
                    "error_type" to "latest_fetch_failed_max_retries"
                ),
                extras = mapOf(
                    "last_message_date" to lastMessageDate.toString(),
                    "retry_count" to retryCount.toString(),
                    "max_retries" to maxRetries.toString()
                )
            )
        }
    }
}
