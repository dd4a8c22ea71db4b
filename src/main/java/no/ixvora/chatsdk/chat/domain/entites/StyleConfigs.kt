/*
 * Holds the chat's appearance settings as strings: fourteen required colour values, plus five
 * optional entries (four colours and an avatar image) that default to null when the caller leaves
 * them out.
 */
package no.ixvora.chatsdk.chat.domain.entites

/**
 * As a data class, two configs with the same values compare equal, and copy() can change single
 * entries.
 */
data class StyleConfigs (
    val colorButtonOutline: String,
    val colorChatLogElements: String,
    val colorButtonBackground: String,
    val colorBubbleButtonBackground: String,
    val colorButtonText: String,
    val colorBackground: String,
    val colorHeaderBackground: String,
    val colorInputBackground: String,
    val colorInputText: String,
    val colorUserMessageBackground: String,
    val colorUserMessageTextColor: String,
    val colorHeaderText: String,
    val colorBotMessageBackground: String,
    val colorBotMessageTextColor: String,
    val colorChatBubbleText: String? = null,
    val colorGlobalIconsButtonBackground: String? = null,
    val colorPanelBackground: String? = null,
    val colorSecondaryButtonBackground: String? = null,
    val chatBubbleIconAvatarImage: String? = null
)
