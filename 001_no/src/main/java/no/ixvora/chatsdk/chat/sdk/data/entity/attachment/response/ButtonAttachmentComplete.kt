package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response

/**
 * Unlike CompleteAttachment, both message and exchange ids are required here.
 */
data class ButtonAttachmentComplete(
    val attachmentIds:            List<String>,
    val temporaryChatMessageId:   String,
    val exchangeId:               String,
)
