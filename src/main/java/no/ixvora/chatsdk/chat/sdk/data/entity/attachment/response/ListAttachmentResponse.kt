/*
 * Holds a list of attachment responses as one kotlinx-serializable object.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response

import kotlinx.serialization.Serializable

@Serializable
data class ListAttachmentResponse(
    val attachments: List<AttachmentResponse>,
)
