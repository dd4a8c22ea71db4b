package no.ixvora.chatsdk.chat.presentation.theme

import androidx.compose.ui.graphics.Color

/**
 * A custom implementation of KindlyThemeColors that allows specifying a subset of colors.
 */
data class CustomKindlyTheme(
    override val background: Color? = null,
    override val botMessageBackground: Color? = null,
    override val botMessageText: Color? = null,
    override val bubbleButtonBackground: Color? = null,
    override val buttonBackground: Color? = null,
    override val buttonOutline: Color? = null,
    override val buttonText: Color? = null,
    override val chatBubbleText: Color? = null,
    override val chatLogElements: Color? = null,
    override val globalIconsButtonBackground: Color? = null,
    override val headerBackground: Color? = null,
    override val headerText: Color? = null,
    override val inputBackground: Color? = null,
    override val inputText: Color? = null,
    override val panelBackground: Color? = null,
    override val secondaryButtonBackground: Color? = null,
    override val userMessageBackground: Color? = null,
    override val userMessageText: Color? = null,
    override val buttonSelectedBackground: Color? = null,
    override val defaultShadow: Color? = null,
    override val inputCursor: Color? = null,
    override val maintenanceHeaderBackground: Color? = null
) : KindlyThemeColors
