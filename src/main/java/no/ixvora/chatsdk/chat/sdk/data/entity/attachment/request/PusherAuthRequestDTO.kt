/*
 * Holds a socket id and channel name for Pusher authentication; Gson and kotlinx.serialization
 * both map them to the same snake_case keys.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PusherAuthRequestDTO(
    @SerializedName("socket_id") @SerialName("socket_id")
    val socketId: String,
    @SerializedName("channel_name") @SerialName("channel_name")
    val channelName: String
)
