/*
 * Uses the same JSON keys as ConnectionResponse but makes the avatar nullable. It drops the
 * placeholder, greeting and translation dialogue, and offers no conversion to domain types.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class ConnectiondData(
    @SerializedName("chat_id") val chatId: String?,
    @SerializedName("created") val created: String?,
    @SerializedName("token") val token: String = "",
    @SerializedName("bot_name") val botName: String = "",
    @SerializedName("bot_avatar") val botAvatar: String?,
    @SerializedName("bot_typing_duration") val botTypingDuration: Long = 0,
    @SerializedName("bot_typing_indicator") val botTypingIndicator: Boolean?,
    @SerializedName("all_greetings_hide_input") val allGreetingsHideInput: Boolean?,
)
