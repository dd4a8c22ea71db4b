package no.ixvora.chatsdk.chat.sdk.data.entity

import com.google.gson.annotations.SerializedName

/**
 * MessageActionResponse class representing the answer from server when answering a message action.
 *
 * @property chatmessageId The ID of the chat message associated with the response of the action.
 */
data class MessageActionResponse(
    @SerializedName("chatmessage_id") val chatmessageId: String?,
    @SerializedName("id") val id: String? = null,
    @SerializedName("created") val created: String? = null,
    @SerializedName("temporaryId") val temporaryId: String? = null
)
