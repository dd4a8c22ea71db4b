/*
 * Submits form feedback and maps the Response to the resolve or reject callback; unlike the other
 * calls here, it takes resolve before reject and does not report errors to SentryHelper.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.SubmitFeedbackFeedbackRequest
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.SubmitFeedbackResponse

/**
 * Call class for submitting form feedback that handles result processing
 */
internal suspend fun NetworkCalls.submitFeedbackRequest(request: SubmitFeedbackFeedbackRequest, resolve: (response: SubmitFeedbackResponse) -> Unit, reject: (error: Throwable) -> Unit) {
    wrapResult {
        SubmitFeedbackResult(
            calls = this,
            request = request
        ).invoke()
    }
        .onSuccess { response ->
            if (response.isSuccessful) {
                response.body()?.let { responseBody ->
                    resolve(responseBody)
                } ?: run {
                    reject(Exception("Empty response body"))
                }
            } else {
                // When the server sends no error body, the rejection still carries the message
                // Unknown error rather than a null message.
                val errorBody = response.errorBody()?.string() ?: "Unknown error"
                reject(Exception(errorBody))
            }
        }
        .onFailure(reject)
}
