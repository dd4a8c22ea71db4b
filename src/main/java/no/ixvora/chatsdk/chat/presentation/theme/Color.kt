/*
 * Defines shared ARGB color constants for the chat theme, including translucent ones.
 */
package no.ixvora.chatsdk.chat.presentation.theme

import androidx.compose.ui.graphics.Color

/**
 * Theme colors
 */
val White = Color(0xFFF6F6F6)
val Black80 = Color(0x2E000000)
val Gray20 = Color(0x34616161)
val White20 = Color(0x33FFFFFF)
