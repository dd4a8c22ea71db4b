/*
 * Uploads a picked file in steps: it caches the file locally, registers it with a web service that
 * returns attachment records, uploads the bytes to the first record's upload URL, and then
 * notifies the backend according to the upload context. Each step starts only after the previous
 * promise-style call succeeds. Any failure or thrown exception ends in reject, and resolve
 * receives the service's attachment response.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import android.net.Uri
import no.ixvora.chatsdk.chat.data.getRawRequestBodyFromFilePath
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.AttachmentUploadContext
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.ListAttachmentResponse

internal suspend fun NetworkCalls.uploadFileInternal(
    uri: Uri,
    reject: (Throwable) -> Unit,
    onAttachmentCreated: ((String) -> Unit)?,
    context: AttachmentUploadContext,
    exchangeId: String?,
    resolve: (ListAttachmentResponse) -> Unit,
) {
    try {
        // The cached path is used twice: for the service registration and later to build the raw
        // upload body.
        val filePath = chatManager.fileStore.cacheFileDescriptor(uri)

        uploadToKindlyWebService(filePath).then { response ->
            try {
                // Only the first attachment's bytes are uploaded, but every attachment id is sent
                // in the notification.
                val attachment = response.attachments.firstOrNull()

                if (attachment == null) {
                    reject(Exception("No attachments received"))
                    return@then
                }

                // This runs before the byte upload, so the caller gets the id even if a later step
                // fails.
                onAttachmentCreated?.invoke(attachment.id)

                val mime = chatManager.fileStore.getMime(uri) ?: ""
                val requestBody = getRawRequestBodyFromFilePath(filePath, mime)

                val uploadUrl = attachment.uploadUrl
                    ?: throw Exception("No upload URL provided")

                uploadFileToGSS(uploadUrl, attachment.type, requestBody).then { _ ->
                    when (context) {
                        AttachmentUploadContext.FORM -> {
                            if (exchangeId == null) {
                                throw Exception("Chat message ID required for form attachments")
                            }
                            notifyUploadSuccessForm(
                                response.attachments.map { it.id },
                                exchangeId
                            )
                                .then { resolve(response) }
                                .catch_ { reject(it) }
                        }

                        AttachmentUploadContext.BUTTON -> {
                            val uploadId = java.util.UUID.randomUUID().toString()
                            // Without an exchange id, a random id is used as the message id,
                            // whereas the form branch throws instead.
                            val messageId = exchangeId ?: java.util.UUID.randomUUID().toString()
                            notifyUploadSuccessButton(
                                response.attachments.map { it.id },
                                uploadId,
                                messageId
                            )
                                .then { resolve(response) }
                                .catch_ { reject(it) }
                        }

                        AttachmentUploadContext.INPUT_FIELD -> {
                            val uploadId = java.util.UUID.randomUUID().toString()
                            notifyUploadSuccessInputField(
                                response.attachments.map { it.id },
                                uploadId
                            )
                                .then { resolve(response) }
                                .catch_ { reject(it) }
                        }
                    }
                }.catch_ { reject(it) }
            } catch (error: Exception) {
                // Catches synchronous failures in this callback, such as a missing upload URL.
                reject(error)
            }
        }.catch_ { reject(it) }
    } catch (error: Exception) {
        // Catches failures from caching the file before any request starts.
        reject(error)
    }
}
