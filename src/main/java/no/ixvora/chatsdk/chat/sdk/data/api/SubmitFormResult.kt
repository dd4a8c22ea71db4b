/*
 * Posts the form request exactly as given, together with the session's kindlyToken, and returns
 * the raw Retrofit Response for submitFormRequest to check.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.SubmitFormRequest
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.SubmitFormResponse
import retrofit2.Response

/**
 * Result class for submitting form answers to the backend
 */
internal class SubmitFormResult(
    private val calls: NetworkCalls,
    private val request: SubmitFormRequest
) {
    suspend fun invoke(): Response<SubmitFormResponse> {
        return calls.api.submitForm(
            calls.session.kindlyToken,
            request
        )
    }
}
