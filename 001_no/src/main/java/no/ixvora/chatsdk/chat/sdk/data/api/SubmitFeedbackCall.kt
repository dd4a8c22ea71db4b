package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.SubmitFeedbackFeedbackRequest
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.SubmitFeedbackResponse

/**
 * Call class for submitting form feedback that handles result processing
 */
internal class SubmitFeedbackCall(
    private val calls: NetworkCalls,
    private val request: SubmitFeedbackFeedbackRequest,
    private val resolve: (response: SubmitFeedbackResponse) -> Unit,
    private val reject: (error: Throwable) -> Unit
) {
    /**
     * Unlike the form and notification calls, nothing here is reported to Sentry.
     */
    suspend operator fun invoke() {
        calls.wrapResult {
            SubmitFeedbackResult(
                calls = calls,
                request = request
            ).invoke()
        }
            .onSuccess { response ->
                if (response.isSuccessful) {
                    // A successful response without a body is rejected, not resolved with null.
                    response.body()?.let { responseBody ->
                        resolve(responseBody)
                    } ?: run {
                        reject(Exception("Empty response body"))
                    }
                } else {
                    // string() reads the error body. With none, the message falls back to Unknown
                    // error.
                    val errorBody = response.errorBody()?.string() ?: "Unknown error"
                    reject(Exception(errorBody))
                }
            }
            .onFailure(reject)
    }
}
