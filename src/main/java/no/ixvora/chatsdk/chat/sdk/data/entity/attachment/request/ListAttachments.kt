/*
 * Groups attachments into one Gson request body, optionally tagged with a temporary chat message
 * id.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request

import com.google.gson.annotations.SerializedName

data class ListAttachments(
    @SerializedName("attachments")
    val attachments: List<Attachment>,
    @SerializedName("temporaryChatMessageId")
    val temporaryChatMessageId: String? = null
)
