/*
 * Triggers a dialogue for an exchange id and turns the HTTP outcome into resolve or reject,
 * reporting null bodies and error statuses to Sentry first.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.sdk.data.entity.MessageActionResponse
import retrofit2.Response

internal class TriggerDialogueHandler(private val calls: NetworkCalls, private val id: String, private val reject: (Throwable) -> Unit, private val resolve: (MessageActionResponse) -> Unit) {
    suspend fun execute() = with(calls) {
        wrapResult(TriggerDialogueResult(this, id)).onSuccess {
            if (it.isSuccessful) {
                it.body()?.let { response ->
                    resolve(response)
                } ?: run {
                    val exception = Exception("Response body is null")
                    SentryHelper.reportError(exception, tags = mapOf("error_type" to "null_body"))
                    reject(exception)
                }
            } else {
                // With no error body, string interpolation makes the message the literal text
                // null.
                val exception = Exception("${it.errorBody()?.string()}")
                SentryHelper.reportError(exception, tags = mapOf("status_code" to "${it.code()}", "error_type" to "http_error"))
                reject(exception)
            }
        }.onFailure {
            // Failures thrown by the call itself are passed on without a Sentry report.
            reject(it)
        }
    }
}
