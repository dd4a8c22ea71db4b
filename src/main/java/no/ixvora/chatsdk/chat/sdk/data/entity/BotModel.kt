/*
 * Bot identity and display settings, with an optional avatar URL and a typing-indicator flag that
 * defaults to true.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

data class BotModel(
    val id: String,
    val name: String,
    val avatarURL: String? = null,
    val shouldDisplayTypingIndicator:Boolean = true
)
