package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response

/**
 * Same ids as ButtonAttachmentComplete, but every message id may be null.
 */
data class CompleteAttachment(
    val attachmentIds:            List<String>,
    val temporaryChatMessageId:   String?,
    val exchangeId:               String?,
    val chatMessageId:            String?
)
