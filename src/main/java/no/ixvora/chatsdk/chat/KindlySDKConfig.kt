package no.ixvora.chatsdk.chat

import androidx.compose.ui.graphics.Color
import no.ixvora.chatsdk.chat.presentation.theme.CustomKindlyTheme
import no.ixvora.chatsdk.chat.presentation.theme.KindlyThemeColors
import no.ixvora.chatsdk.chat.presentation.theme.ThemeManager

@Suppress("unused")
class KindlySDKConfig {

    var allowCameraAccess = true

    var allowPhotoLibraryAccess = true

    var autoMatchStatusBarColor = true

    var forceOverrideStatusBarColor = false

    /**
     * Set the custom theme that the sdk is using
     */
    fun setCustomTheme(theme: KindlyThemeColors) {
        // The theme goes to ThemeManager rather than to this instance, so it is not tied to any
        // one KindlySDKConfig.
        ThemeManager.setUserTheme(theme)
    }

    /**
     * Set the color scheme details by defining the colors manually
     */
    fun setCustomTheme(
        background: Color? = null,
        botMessageBackground: Color? = null,
        botMessageText: Color? = null,
        buttonBackground: Color? = null,
        buttonOutline: Color? = null,
        buttonText: Color? = null,
        chatLogElements: Color? = null,
        headerBackground: Color? = null,
        headerText: Color? = null,
        inputBackground: Color? = null,
        inputText: Color? = null,
        userMessageBackground: Color? = null,
        userMessageText: Color? = null,
        maintenanceHeaderBackground: Color? = null
    ) {
        // Colors not listed here keep the theme's defaults
        val theme = CustomKindlyTheme(
            background = background,
            botMessageBackground = botMessageBackground,
            botMessageText = botMessageText,
            buttonBackground = buttonBackground,
            buttonOutline = buttonOutline,
            buttonText = buttonText,
            chatLogElements = chatLogElements,
            headerBackground = headerBackground,
            headerText = headerText,
            inputBackground = inputBackground,
            inputText = inputText,
            userMessageBackground = userMessageBackground,
            userMessageText = userMessageText,
            maintenanceHeaderBackground = maintenanceHeaderBackground
        )

        // A fresh theme is built on every call, so colors passed in an earlier call are not
        // carried into this one.
        ThemeManager.setUserTheme(theme)
    }

    /**
     * Clears the user-defined theme
     */
    fun clearCustomTheme() {
        ThemeManager.clearUserTheme()
    }

    companion object {
        /** Set when the chat is handed over to a human; read by the host's handover callback. */
        @Volatile var kindlyDetectedHandover = false
    }
}
