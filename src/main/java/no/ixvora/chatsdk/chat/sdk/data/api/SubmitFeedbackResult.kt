/*
 * Wraps the caller's feedback in a SubmitFeedbackRequest envelope and posts it with the session's
 * kindlyToken, returning the raw Retrofit Response for submitFeedbackRequest to interpret.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.SubmitFeedbackFeedbackRequest
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.SubmitFeedbackRequest
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.SubmitFeedbackResponse
import retrofit2.Response

/**
 * Result class for submitting form feedback to the backend
 */
internal class SubmitFeedbackResult(
    private val calls: NetworkCalls,
    private val request: SubmitFeedbackFeedbackRequest
) {
    suspend fun invoke(): Response<SubmitFeedbackResponse> {
        // No bot key from calls.config is sent here; the request carries only the session token
        // and the wrapped feedback.
        return calls.api.submitFeedback(
            token = calls.session.kindlyToken,
            request = SubmitFeedbackRequest(feedback = request)
        )
    }
}
