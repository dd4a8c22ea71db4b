/*
 * Tells the backend that form attachments finished uploading, and reports the outcome through
 * callbacks instead of a return value. The API call runs inside wrapResult; a response goes to
 * onSuccess, which checks it, and a captured failure goes to onFailure, which hands it on. Each
 * path shown ends in one call to either resolve or reject.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.FormAttachmentComplete

internal suspend fun NetworkCalls.notifyUploadSuccessFormRequest(
    attachmentID: List<String>,
    chatMessageId: String,
    reject: (Throwable) -> Unit,
    resolve: (Unit) -> Unit
) {
    wrapResult {
        api.postUploadsCompleteForm(
            token = session.kindlyToken,
            FormAttachmentComplete(
                attachmentIds = attachmentID,
                chatMessageId = chatMessageId
            )
        )
    }.onSuccess {
        // A 2xx status with a non-null body counts as success; the body is only checked for
        // presence, never read.
        if (it.isSuccessful){
            if (it.body() != null) {
                resolve(Unit)
            } else {
                val error = Exception("Response body is null")
                SentryHelper.reportError(
                    error,
                    tags = mapOf("error_type" to "null_body")
                )
                reject(error)
            }
        } else {
            // For a non-2xx status, the error body text becomes the exception message, or the text
            // "null" when there is no error body. The status code goes to Sentry as a tag.
            val code = it.code().toString()
            val error = Exception("${it.errorBody()?.string()}")
            SentryHelper.reportError(
                error,
                tags = mapOf("status_code" to code,
                    "error_type" to "http_error")
            )
            reject(error)
        }

    }.onFailure {
        reject(it)
    }
}
