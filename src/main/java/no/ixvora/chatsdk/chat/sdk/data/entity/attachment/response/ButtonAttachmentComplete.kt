/*
 * Serializable payload reporting completed button attachments, with non-null ids for the temporary
 * chat message and the exchange.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response

import kotlinx.serialization.Serializable

@Serializable
data class ButtonAttachmentComplete(
    val attachmentIds:            List<String>,
    val temporaryChatMessageId:   String,
    val exchangeId:               String,
)
