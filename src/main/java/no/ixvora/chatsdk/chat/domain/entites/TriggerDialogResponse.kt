/*
 * Holds the chat message id read from the JSON `chatmessage_id` field.
 */
package no.ixvora.chatsdk.chat.domain.entites

import com.google.gson.annotations.SerializedName

data class TriggerDialogResponse(
    @SerializedName("chatmessage_id") val chatMessageId: String
)
