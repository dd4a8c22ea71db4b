/*
 * Declares the set of colors a theme implementation supplies for the chat UI's messages, buttons,
 * input field, header, panels and shadow. Every property is nullable, so an implementation can
 * leave any single color unset.
 */
package no.ixvora.chatsdk.chat.presentation.theme

import androidx.compose.ui.graphics.Color

/**
 * Interface defining all color properties for Kindly theme
 */
interface KindlyThemeColors {
    /**
     * Each property corresponds by name to one ItemColor entry, for example inputCursor to
     * ColorInputCursor and background to ColorBackground.
     */
    val chatLogElements: Color?
    val userMessageBackground: Color?
    val userMessageText: Color?
    val botMessageBackground: Color?
    val botMessageText: Color?
    val buttonBackground: Color?
    val secondaryButtonBackground: Color?
    val bubbleButtonBackground: Color?
    val globalIconsButtonBackground: Color?
    val buttonSelectedBackground: Color?
    val buttonOutline: Color?
    val buttonText: Color?
    val inputBackground: Color?
    val inputText: Color?
    val chatBubbleText: Color?
    val panelBackground: Color?
    val headerBackground: Color?
    val maintenanceHeaderBackground: Color?
    val headerText: Color?
    val background: Color?
    val defaultShadow: Color?
    val inputCursor: Color?
}
