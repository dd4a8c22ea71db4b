/*
 * Shared dp constants for padding and corner radius.
 */
package no.ixvora.chatsdk.chat.presentation.theme

import androidx.compose.ui.unit.dp

object Dimens {
    // Padding & Spacing
    val padding_2 = 2.dp
    val padding_6 = 6.dp

    // Border Radius
    val rounded_4 = 4.dp
}
