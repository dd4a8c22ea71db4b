/*
 * Runs the same completion flow as the form notice, but keys it by a temporary chat message ID and
 * posts to the input-field endpoint. Because the function has an expression body, it also returns
 * the Result chain from wrapResult, so callers can inspect it as well as getting the callbacks.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.InputFieldAttachmentComplete

internal suspend fun NetworkCalls.notifyUploadSuccessInputFieldRequest(
    attachmentID: List<String>,
    temporaryChatMessageId: String,
    reject: (Throwable) -> Unit,
    resolve: (Unit) -> Unit
) = wrapResult {
    api.postUploadsCompleteInputField(
        token = session.kindlyToken,
        completeAttachment = InputFieldAttachmentComplete(
            attachmentIds = attachmentID,
            temporaryChatMessageId = temporaryChatMessageId
        )
    )
}.onSuccess {
    // A null body is reported to Sentry with the tag null_body and rejected, even though the HTTP
    // status was successful.
    if (it.isSuccessful) {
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
        val code = it.code().toString()
        val error = Exception("${it.errorBody()?.string()}")
        SentryHelper.reportError(
            error,
            tags = mapOf("status_code" to code, "error_type" to "http_error"),
        )
        reject(error)

    }
}.onFailure {
    reject(it)
}
