package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request

import com.google.gson.annotations.SerializedName

/**
 * Gson writes the fields under the snake_case keys socket_id and channel_name.
 */
data class PusherAuthRequestDTO(
    @SerializedName("socket_id")
    val socketId: String,
    @SerializedName("channel_name")
    val channelName: String
)
