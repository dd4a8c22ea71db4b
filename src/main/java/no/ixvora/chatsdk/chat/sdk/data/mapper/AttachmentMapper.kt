/*
 * Maps an attachment response from the server to a FileAttachment.
 */
package no.ixvora.chatsdk.chat.sdk.data.mapper

import no.ixvora.chatsdk.chat.core.config.Config
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.data.FileAttachment
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.AttachmentResponse

/**
 * storagePath is appended to the attachment endpoint path, and the result goes through
 * Config.address. created passes through as is.
 */
fun AttachmentResponse.toFileAttachment(): FileAttachment {
    return FileAttachment(
        url = Config.address("https://api.chatvendor.example/chatbubble/v2/attachment/${this.storagePath}"),
        created = this.created
    )
}
