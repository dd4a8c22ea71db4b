/*
 * Holds one action sheet entry: its label, an optional vector or drawable-resource icon, and its
 * click callback.
 */
package no.ixvora.chatsdk.chat.presentation.components

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.vector.ImageVector

data class ActionSheetItem(
    val text: String,
    val icon: ImageVector? = null,
    @DrawableRes val drawableIcon: Int? = null,
    val onClick: () -> Unit
)
