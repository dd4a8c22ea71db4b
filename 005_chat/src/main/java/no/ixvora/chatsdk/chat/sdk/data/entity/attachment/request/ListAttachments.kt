/*
 * Groups a list of attachments with a temporary chat message ID, which Gson maps to the
 * "attachments" and "temporaryChatMessageId" JSON keys.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request

import com.google.gson.annotations.SerializedName

data class ListAttachments(
    @SerializedName("attachments") val attachments: List<Attachment>,
    @SerializedName("temporaryChatMessageId") val temporaryChatMessageId: String,
)
