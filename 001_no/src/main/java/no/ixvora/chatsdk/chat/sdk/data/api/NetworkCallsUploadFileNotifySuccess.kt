/*
 * Runs after the file bytes are stored and tells the server which attachments were uploaded. The
 * notify call is chosen by `context`, and `resolve` and `reject` are handed to wrappers for that
 * context. Every branch sends all ids in `listResponse`, not only the first one that was uploaded.
 * `FORM` needs `exchangeId` as its message id, while `BUTTON` and `INPUT_FIELD` make a new random
 * UUID for the chat message id.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import java.util.UUID
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.AttachmentUploadContext
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.ListAttachmentResponse

internal class NetworkCallsUploadFileNotifySuccess(
    private val context: AttachmentUploadContext,
    private val exchangeId: String?,
    private val calls: NetworkCalls,
    private val listResponse: ListAttachmentResponse,
    private val resolve: (ListAttachmentResponse) -> Unit,
    private val reject: (Throwable) -> Unit
) : (Unit) -> Unit {
    override fun invoke(p1: Unit) {
        when (context) {
            AttachmentUploadContext.FORM -> {
                // A null `exchangeId` throws here instead of calling `reject`, so the exception
                // leaves `invoke` to whatever runs this callback.
                val messageId = exchangeId ?: throw Exception("Chat message ID required for form attachments")
                calls.notifyUploadSuccessForm(
                    attachmentIds = listResponse.attachments.map { it.id },
                    messageId = messageId
                ).then(NetworkCallsUploadFileFormResolve(resolve, listResponse)) .catch_(NetworkCallsUploadFileFormReject(reject))
            }

            AttachmentUploadContext.BUTTON -> {
                // A missing `exchangeId` is replaced by a fresh UUID, so this branch never stops
                // for lack of an id.
                calls.notifyUploadSuccessButton(
                    attachmentIds = listResponse.attachments.map { it.id },
                    chatMessageId = UUID.randomUUID().toString(),
                    exchangeId = exchangeId ?: UUID.randomUUID().toString()
                ).then(NetworkCallsUploadFileButtonResolve(resolve, listResponse))
                    .catch_(NetworkCallsUploadFileButtonReject(reject))
            }

            AttachmentUploadContext.INPUT_FIELD -> {
                calls.notifyUploadSuccessInputField(
                    attachmentIds = listResponse.attachments.map { it.id },
                    chatMessageId = UUID.randomUUID().toString()
                ).then(NetworkCallsUploadFileInputFieldResolve(resolve, listResponse))
                    .catch_(NetworkCallsUploadFileInputFieldReject(reject))
            }
        }
    }
}
