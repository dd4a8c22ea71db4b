/*
 * Mirrors the button handler for the plain upload-complete endpoint, converting the response into
 * exactly one resolve or reject callback per outcome branch. Status-code and empty-body failures
 * are tagged for Sentry with an error_type extra.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.core.SentryHelper

internal suspend fun NetworkCalls.notifyUploadSuccessRequest(attachmentIds: List<String>, temporaryChatMessageId: String, exchangeId: String, reject: (error: Throwable) -> Unit, resolve: (resolveValue: Unit) -> Unit) {
    // Exceptions from the request are rejected as they are and are never sent to Sentry.
    wrapResult {
        CompleteUploadCall(
            calls = this,
            attachmentIds = attachmentIds,
            temporaryChatMessageId = temporaryChatMessageId,
            exchangeId = exchangeId
        ).invoke()
    }.onSuccess {response ->
        if (response.isSuccessful) {
            val body = response.body()
            // An empty body after a 2xx status is rejected with error_type null_body.
            if (body != null) {
                resolve(Unit)
            } else {
                val error = Exception("Response body is null")
                SentryHelper.reportError(
                    throwable = error,
                    extras = mapOf("error_type" to "null_body")
                )
                reject(error)
            }
        } else {
            // The HTTP status code is sent only as a Sentry extra and is not included in the
            // rejected exception.
            val error = Exception(response.errorBody()?.string())
            SentryHelper.reportError(
                throwable = error,
                extras = mapOf(
                    "status_code" to response.code().toString(),
                    "error_type" to "http_error"
                )
            )
            reject(error)
        }
    }.onFailure { error ->
        reject(error)
    }
}
