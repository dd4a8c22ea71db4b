/*
 * Fetches messages newer than a given moment and reports the outcome through resolve or reject.
 * The moment becomes a UTC timestamp string, and LatestMessagesResult runs inside
 * calls.wrapResult. The Result is then split into a body, an error status or a failure.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.sdk.data.core.KindlySDKError
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.LatestMessageDTO

internal class LatestMessagesRequest(
    private val since: Date,
    private val calls: NetworkCalls,
    private val resolve: (LatestMessageDTO) -> Unit,
    private val reject: (Throwable) -> Unit
) {

    suspend operator fun invoke() {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // The literal Z claims UTC, so a time of 14:05 at UTC+2 must be sent as 12:05.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val dateString = sdf.format(since)
        val wrapped = calls.wrapResult { LatestMessagesResult(calls, dateString)() }
        wrapped
            .onSuccess { response ->
                if (!response.isSuccessful) reject(KindlySDKError.ApiError(response.code(), response.message()))
                else response.body()?.let(resolve) ?: reject(KindlySDKError.InvalidData)
            }
        // Failures are logged before rejecting; an error status never reaches this block.
        wrapped.exceptionOrNull()?.let {
            Logger.log(
                LogLevelEnum.ERROR,
                "NetworkCalls",
                "failed to get latest messages: ${it.localizedMessage}"
            )
            reject(it)
        }
    }

}
