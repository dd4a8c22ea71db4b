package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.SubmitFeedbackFeedbackRequest
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.SubmitFeedbackRequest
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.SubmitFeedbackResponse

/**
 * Send feedback request to server.
 *
 * @param request The feedback to submit
 * @param resolve Callback with the response model
 * @param reject Callback for errors
 */
internal suspend fun NetworkCalls.submitFeedback(
    request: SubmitFeedbackFeedbackRequest,
    resolve: (SubmitFeedbackResponse) -> Unit,
    reject: (Throwable) -> Unit
) {
    // A failed request goes to reject, and the response goes to resolve unchanged.
    wrapResult {
        // Sends only the chat bubble token, without the bot key. The caller's feedback is wrapped
        // as the request's feedback property.
        httpClient.request(
            endpoint = Endpoint.submitFeedback,
            headers = listOf(
                HTTPHeader.kindlyChatBubbleToken(session.kindlyToken)
            ),
            body = SubmitFeedbackRequest(feedback = request)
        )
    }.onSuccess { response ->
        resolve(response)
    }.onFailure { error ->
        reject(error)
    }
}
