/*
 * Holds a Compose Placeable together with integer x and y values.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui

import androidx.compose.ui.layout.Placeable

internal data class MeasuredItem(
    val placeable: Placeable,
    val x: Int,
    val y: Int
)
