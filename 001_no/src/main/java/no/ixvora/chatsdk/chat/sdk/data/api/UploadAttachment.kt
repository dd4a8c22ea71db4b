/*
 * Uploads the file at a local path as an attachment and reports either the parsed upload response
 * or the error through the caller's callbacks.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.domain.mapper.convertToAttachment
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.ListAttachmentResponse

internal suspend fun NetworkCalls.uploadToKindlyWebService(
    path: String,
    resolve: (ListAttachmentResponse) -> Unit,
    reject: (Throwable) -> Unit
) {
    val fileStore = chatManager.fileStore
    // If no MIME type is found, an empty string is passed on.
    val mimeType = chatManager.fileStore.getMime(path) ?: ""
    val attachment = convertToAttachment(fileStore, mimeType, path)

    // Only one of resolve or reject runs, depending on the outcome of the upload.
    wrapResult { uploadAttachmentBlock(attachment) }
        .onSuccess { response -> resolve(response) }
        .onFailure { error -> reject(error) }
}
