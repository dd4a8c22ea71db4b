/*
 * Submits form answers and resolves with the parsed SubmitFormResponse, or rejects with an
 * exception. SubmitFormResult sends the request unchanged; this function checks the status, treats
 * a successful response with no body as an error, and reports both that case and HTTP errors to
 * SentryHelper, tagged by error_type, before rejecting.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.SubmitFormRequest
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.SubmitFormResponse

/**
 * Call class for submitting form answers that handles result processing
 */
internal suspend fun NetworkCalls.submitFormRequest(request: SubmitFormRequest, reject: (error: Throwable) -> Unit, resolve: (response: SubmitFormResponse) -> Unit) {
    wrapResult {
        SubmitFormResult(
            calls = this,
            request = request
        ).invoke()
    }
        .onSuccess {
            if (it.isSuccessful) {
                // Resolve with the response body, not the Response wrapper
                it.body()?.let { responseBody ->
                    resolve(responseBody)
                } ?: run {
                    val exception = Exception("Response body is null")
                    SentryHelper.reportError(
                        throwable = exception,
                        extras = mapOf("error_type" to "null_body")
                    )
                    reject(exception)
                }
            } else {
                // If the error body is absent, the exception message is null, so the status_code
                // extra is what carries the HTTP status to Sentry.
                val exception = Exception(it.errorBody()?.string())
                SentryHelper.reportError(
                    throwable = exception,
                    extras = mapOf(
                        "status_code" to it.code().toString(),
                        "error_type" to "http_error"
                    )
                )
                reject(exception)
            }
        }
        .onFailure(reject)
}
