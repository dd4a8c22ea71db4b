/*
 * Module-internal payload pairing attachment items with a chat message id.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.attachment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only kotlinx.serialization keys are declared here.
 */
@Serializable
internal data class AttachmentEventData(
    @SerialName("attachments") val attachments: List<AttachmentEventItem>,
    @SerialName("chatMessageId") val chatMessageId: String
)
