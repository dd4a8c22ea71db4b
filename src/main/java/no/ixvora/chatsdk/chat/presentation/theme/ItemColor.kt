/*
 * Enumerates internal keys for themable chat elements, and each of the 22 entries matches one
 * KindlyThemeColors property by name.
 */
package no.ixvora.chatsdk.chat.presentation.theme

/**
 * Entry order differs from the property order in KindlyThemeColors, so ordinals cannot map entries
 * to those properties by position.
 */
internal enum class ItemColor {
    ColorButtonOutline,
    ChatLogElements,
    ColorBackground,
    ColorUserMessageBackground,
    ColorUserMessageTextColor,
    ColorBotMessageBackground,
    ColorBotMessageTextColor,
    ColorButtonBackground,
    ColorBubbleButtonBackground,
    ColorHeaderText,
    ColorHeaderBackground,
    ColorButtonText,
    ColorInputText,
    ColorInputBackground,
    ColorChatBubbleText,
    ColorGlobalIconsButtonBackground,
    ColorPanelBackground,
    ColorSecondaryButtonBackground,
    ColorButtonSelectedBackground,
    ColorDefaultShadow,
    ColorInputCursor,
    ColorMaintenanceHeaderBackground
}
