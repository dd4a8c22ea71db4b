package no.ixvora.chatsdk.chat.presentation.theme

import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import no.ixvora.chatsdk.chat.common.colorList
import no.ixvora.chatsdk.chat.domain.entites.StyleConfigs
import no.ixvora.chatsdk.chat.presentation.color

/**
 * Manages the application's theme.
 *
 * This object is responsible for holding and combining different theme sources
 * (e.g., user-defined, API-based) and exposing them as a single `StateFlow`
 * that the UI can react to. It also keeps the global `ColorKindly.palletKindly`
 * in sync with the combined colors.
 */
internal object ThemeManager {

    // --- Theme Source of Truth ---

    /**
     * The theme colors provided directly by the end-user.
     * These have the highest precedence.
     */
    private var userDefinedTheme: KindlyThemeColors? = null

    /**
     * The theme colors fetched from the API. These have a lower precedence.
     */
    private var apiTheme: Map<ItemColor, Color> = mapOf()

    // --- Public State ---

    private val _themeState = MutableStateFlow<Map<ItemColor, Color>>(colorList)
    /**
     * This view is read-only and starts with the base colors before any theme is set.
     */
    val themeState: StateFlow<Map<ItemColor, Color>> = _themeState

    // --- Theme Update and Combination ---

    /**
     * The core function that recalculates the active theme.
     *
     * It starts with the base colors and then layers on the theme sources in order
     * of precedence: API theme first, then the user-defined theme.
     */
    private fun updateThemeColors() {
        // A new map is built on every call rather than editing the published one, so maps already
        // handed to collectors or the palette never change under them.
        val newColors = mutableMapOf<ItemColor, Color>()

        // 1. Start with the base theme
        newColors.putAll(colorList)

        // 2. Apply the API theme, overriding the base
        if (apiTheme.isNotEmpty()) {
            newColors.putAll(apiTheme)
        }

        // 3. Apply the user-defined theme last, giving it the highest precedence
        userDefinedTheme?.let { userTheme ->
            userTheme.background?.let { newColors[ItemColor.ColorBackground] = it }
            // A null field leaves the API or base color in place, so a user theme may set only
            // some colors.
            userTheme.botMessageBackground?.let { newColors[ItemColor.ColorBotMessageBackground] = it }
            userTheme.botMessageText?.let { newColors[ItemColor.ColorBotMessageTextColor] = it }
            userTheme.bubbleButtonBackground?.let { newColors[ItemColor.ColorBubbleButtonBackground] = it }
            userTheme.buttonBackground?.let { newColors[ItemColor.ColorButtonBackground] = it }
            userTheme.buttonOutline?.let { newColors[ItemColor.ColorButtonOutline] = it }
            userTheme.buttonText?.let { newColors[ItemColor.ColorButtonText] = it }
            userTheme.chatBubbleText?.let { newColors[ItemColor.ColorChatBubbleText] = it }
            userTheme.chatLogElements?.let { newColors[ItemColor.ChatLogElements] = it }
            userTheme.globalIconsButtonBackground?.let { newColors[ItemColor.ColorGlobalIconsButtonBackground] = it }
            userTheme.headerBackground?.let { newColors[ItemColor.ColorHeaderBackground] = it }
            userTheme.headerText?.let { newColors[ItemColor.ColorHeaderText] = it }
            userTheme.inputBackground?.let { newColors[ItemColor.ColorInputBackground] = it }
            userTheme.inputText?.let { newColors[ItemColor.ColorInputText] = it }
            userTheme.panelBackground?.let { newColors[ItemColor.ColorPanelBackground] = it }
            userTheme.secondaryButtonBackground?.let { newColors[ItemColor.ColorSecondaryButtonBackground] = it }
            userTheme.userMessageBackground?.let { newColors[ItemColor.ColorUserMessageBackground] = it }
            userTheme.userMessageText?.let { newColors[ItemColor.ColorUserMessageTextColor] = it }
            userTheme.buttonSelectedBackground?.let { newColors[ItemColor.ColorButtonSelectedBackground] = it }
            userTheme.defaultShadow?.let { newColors[ItemColor.ColorDefaultShadow] = it }
            userTheme.inputCursor?.let { newColors[ItemColor.ColorInputCursor] = it }
            userTheme.maintenanceHeaderBackground?.let { newColors[ItemColor.ColorMaintenanceHeaderBackground] = it }
        }

        // 4. Update the global palette and the state flow
        ColorKindly.palletKindly = newColors
        // The palette is assigned before the flow emits, so collectors that read
        // ColorKindly.palletKindly when they react see the same colors. Both hold this one map
        // instance. StateFlow compares by equality, so a result equal to the current map triggers
        // no emission.
        _themeState.value = newColors
    }

    // --- Public API for Theme Manipulation ---

    /**
     * Sets the user-defined theme.
     *
     * @param theme The new user theme.
     */
    fun setUserTheme(theme: KindlyThemeColors) {
        // This replaces the previous user theme as a whole. Fields left null in the new theme no
        // longer keep colors set by the old one.
        userDefinedTheme = theme
        updateThemeColors()
    }

    /**
     * Sets the theme colors fetched from the API.
     */
    fun setApiTheme(style: no.ixvora.chatsdk.chat.domain.entites.StyleConfigs) {
        val newApiTheme = mutableMapOf<ItemColor, Color>()

        // Map all the properties from StyleConfigs to the theme map
        newApiTheme[ItemColor.ColorButtonOutline] = style.colorButtonOutline.color
        newApiTheme[ItemColor.ChatLogElements] = style.colorChatLogElements.color
        newApiTheme[ItemColor.ColorButtonBackground] = style.colorButtonBackground.color
        newApiTheme[ItemColor.ColorBubbleButtonBackground] = style.colorBubbleButtonBackground.color
        newApiTheme[ItemColor.ColorButtonText] = style.colorButtonText.color
        newApiTheme[ItemColor.ColorHeaderBackground] = style.colorHeaderBackground.color
        newApiTheme[ItemColor.ColorInputBackground] = style.colorInputBackground.color
        newApiTheme[ItemColor.ColorInputText] = style.colorInputText.color
        newApiTheme[ItemColor.ColorBackground] = style.colorBackground.color
        newApiTheme[ItemColor.ColorUserMessageBackground] = style.colorUserMessageBackground.color
        newApiTheme[ItemColor.ColorUserMessageTextColor] = style.colorUserMessageTextColor.color
        newApiTheme[ItemColor.ColorHeaderText] = style.colorHeaderText.color
        newApiTheme[ItemColor.ColorBotMessageBackground] = style.colorBotMessageBackground.color
        newApiTheme[ItemColor.ColorBotMessageTextColor] = style.colorBotMessageTextColor.color

        // Handle nullable properties from the API response
        style.colorChatBubbleText?.let { newApiTheme[ItemColor.ColorChatBubbleText] = it.color }
        style.colorGlobalIconsButtonBackground?.let { newApiTheme[ItemColor.ColorGlobalIconsButtonBackground] = it.color }
        style.colorPanelBackground?.let { newApiTheme[ItemColor.ColorPanelBackground] = it.color }
        style.colorSecondaryButtonBackground?.let { newApiTheme[ItemColor.ColorSecondaryButtonBackground] = it.color }

        // Fixed colors for items the API style does not provide
        newApiTheme[ItemColor.ColorButtonSelectedBackground] = Color(0x2E000000)
        newApiTheme[ItemColor.ColorDefaultShadow] = Color(0x14000000)
        newApiTheme[ItemColor.ColorInputCursor] = Color(0xFF000000)
        newApiTheme[ItemColor.ColorMaintenanceHeaderBackground] = Color(0xFFF9EF94)

        // The whole map is replaced, not merged. A nullable color missing from a later style falls
        // back to the base value, not to the previous API value.
        apiTheme = newApiTheme
        updateThemeColors()
    }


    /** Convenience function to clear the user-defined theme. */
    fun clearUserTheme() {
        // After clearing, every color falls back to the API theme if one was set, and to the base
        // colors otherwise.
        userDefinedTheme = null
        updateThemeColors()
    }

    /** Returns true if a user-defined theme is currently active. */
    fun hasUserTheme(): Boolean = userDefinedTheme != null

    /** Returns true if an API theme is currently active. */
    fun hasAPITheme(): Boolean = apiTheme.isNotEmpty()
}
