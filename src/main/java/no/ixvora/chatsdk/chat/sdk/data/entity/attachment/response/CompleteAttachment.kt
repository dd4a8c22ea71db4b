/*
 * Serializable payload listing completed attachment ids; unlike ButtonAttachmentComplete, the
 * temporary message, exchange and chat message ids may be null.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response

import kotlinx.serialization.Serializable

@Serializable
data class CompleteAttachment(
    val attachmentIds:            List<String>,
    val temporaryChatMessageId:   String?,
    val exchangeId:               String?,
    val chatMessageId:            String?
)
