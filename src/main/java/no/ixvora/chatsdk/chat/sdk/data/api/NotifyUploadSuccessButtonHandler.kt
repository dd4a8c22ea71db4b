/*
 * Runs the button completion call and reports the outcome through callbacks instead of a return
 * value. Resolve receives Unit on a successful status with a non-null body. HTTP errors and empty
 * bodies are reported to Sentry before reject.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.core.SentryHelper

internal suspend fun NetworkCalls.notifyUploadSuccessButtonRequest(attachmentIds: List<String>, temporaryChatMessageId: String, exchangeId: String, reject: (error: Throwable) -> Unit, resolve: (resolveValue: Unit) -> Unit) {
    // Anything the call throws goes to onFailure, which rejects without a Sentry report.
    wrapResult {
        CompleteUploadButtonCall(
            calls = this,
            attachmentIds = attachmentIds,
            temporaryChatMessageId = temporaryChatMessageId,
            exchangeId = exchangeId
        ).invoke()
    }.onSuccess {response ->
        if (response.isSuccessful) {
            val body = response.body()
            // A success status with no body still counts as a failure. Apart from this null check,
            // the body's contents are ignored.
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
            // The message is the raw error-body text, or null when the response has no error body.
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
