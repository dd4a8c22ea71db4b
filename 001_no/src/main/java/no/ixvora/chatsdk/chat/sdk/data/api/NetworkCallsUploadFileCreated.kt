/*
 * Handles a successful first upload. It takes the first returned attachment and reports its id
 * through `onAttachmentCreated`. It then sends the cached file's bytes to that attachment's
 * `uploadUrl` through `uploadFileToGSS`. Success continues in
 * `NetworkCallsUploadFileNotifySuccess` with the whole response `p1`. Failures go to
 * `NetworkCallsUploadFileGssFailure`, and thrown exceptions go to `reject`.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import android.net.Uri
import no.ixvora.chatsdk.chat.data.getRawRequestBodyFromFilePath
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.AttachmentUploadContext
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.ListAttachmentResponse

internal class NetworkCallsUploadFileCreated(
    private val reject: (Throwable) -> Unit,
    private val onAttachmentCreated: ((String) -> Unit)?,
    private val calls: NetworkCalls,
    private val uri: Uri,
    private val path: String,
    private val context: AttachmentUploadContext,
    private val exchangeId: String?,
    private val resolve: (ListAttachmentResponse) -> Unit
) : (ListAttachmentResponse) -> Unit {
    override fun invoke(p1: ListAttachmentResponse) {
        try {
            // Only the first attachment is uploaded. An empty list rejects before
            // `onAttachmentCreated` is called.
            val attachment = p1.attachments.firstOrNull()
            if (attachment == null) {
                reject(Exception("No attachments received"))
                return
            }

            // Notify that the attachment was created
            onAttachmentCreated?.invoke(attachment.id)

            // When no mime type is known for the Uri, an empty string is used as the request
            // body's type.
            val mime = calls.chatManager.fileStore.getMime(uri) ?: ""
            val requestBody = getRawRequestBodyFromFilePath(path, mime)
            calls.uploadFileToGSS(
                uploadURL = attachment.uploadUrl,
                type = attachment.type,
                fileBody = requestBody
            )
                .then(NetworkCallsUploadFileNotifySuccess(context, exchangeId, calls, p1, resolve, reject)).catch_(
                    NetworkCallsUploadFileGssFailure(reject)
                )
        } catch (e: Exception) {
            reject(e)
        }
    }
}
