/*
 * Trigger kinds that Gson reads through their snake_case JSON names.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.settings

import com.google.gson.annotations.SerializedName

enum class TriggerTypeSDK {
    @SerializedName("bot_conversation")
    BOT_CONVERSATION,
    @SerializedName("handover_conversation")
    HANDOVER_CONVERSATION;

    companion object {
        /**
         * Matches constant names ignoring case, so "bot_conversation" works; any unknown text
         * gives null.
         */
        fun fromString(value: String): TriggerTypeSDK? {
            return entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
        }
    }
}
