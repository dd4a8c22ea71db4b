/*
 * Holds the Gson-mapped reply to opening a chat connection. toConnection turns it into the domain
 * Connection and takes the bot from getBot, which maps an empty avatar string to a null URL.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class ConnectionResponse(
    @SerializedName("chat_id") val chatId: String?,
    @SerializedName("created") val created: String?,
    @SerializedName("token") val token: String = "",
    @SerializedName("bot_name") val botName: String = "",
    @SerializedName("bot_avatar") val botAvatar: String = "",
    @SerializedName("bot_typing_duration") val botTypingDuration: Long = 0,
    @SerializedName("bot_typing_indicator") val botTypingIndicator: Boolean?,
    @SerializedName("bot_placeholder") val botPlaceholder: BotPlaceholder?,
    @SerializedName("all_greetings_hide_input") val allGreetingsHideInput: Boolean?,
    @SerializedName("greeting") val greeting: MessageData?,
    @SerializedName("live_translation_system_dialogue") val liveTranslationSystemDialogue: MessageData?,
) {
    /**
     * Only checks for null, so any parsed greeting object counts as present, even one with no
     * content.
     */
    val hasGreeting: Boolean
        get() = greeting != null

    /**
     * Uses the same null check as hasGreeting, applied to the live translation system dialogue.
     */
    val hasLiveTranslationSystemDialogue: Boolean
        get() = liveTranslationSystemDialogue != null

    // A missing typing indicator flag means the indicator is shown
    fun getBot() = BotModel(
        id = chatId.orEmpty(),
        name = botName,
        avatarURL = botAvatar.ifEmpty { null },
        shouldDisplayTypingIndicator = botTypingIndicator != false
    )

    /**
     * A null chatId becomes an empty string both here and in the bot id, so the Connection and its
     * bot always carry the same id.
     */
    fun toConnection() = Connection(
        bot = getBot(),
        token = token,
        chatId = chatId.orEmpty()
    )
}
