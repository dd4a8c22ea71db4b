/*
 * Creates one attachment record for a local file path and passes the API response to resolve, or
 * an error to reject. Null bodies and HTTP errors are reported to Sentry with tags before
 * rejecting, while transport failures from wrapResult are rejected without reporting.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.domain.mapper.convertToAttachment
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.ListAttachmentResponse

internal suspend fun NetworkCalls.uploadToKindlyWebServiceRequest(
    path: String,
    reject: (Throwable) -> Unit,
    resolve: (ListAttachmentResponse) -> Unit,
) {
    // An unknown MIME type becomes an empty string.
    val attachments = convertToAttachment(chatManager.fileStore, chatManager.fileStore.getMime(path) ?: "", path)

    wrapResult { api.postAttachmentCreate(session.kindlyToken, attachments) }
        .onSuccess { resp ->
            if (resp.isSuccessful) {
                // A successful status with an empty body still counts as a failure.
                resp.body()?.let { resolve(it) } ?: run {
                    val error = Exception("Response body is null")
                    SentryHelper.reportError(error, tags = mapOf("error_type" to "null_body"))
                    reject(error)
                }
            } else {
                val error = Exception("${resp.errorBody()?.string()}")
                // The status code tag lets HTTP errors be grouped by response code.
                SentryHelper.reportError(error, tags = mapOf(
                    "status_code" to resp.code().toString(),
                    "error_type" to "http_error"
                ))
                reject(error)
            }
        }
        .onFailure { error ->
            reject(error)
        }
}
