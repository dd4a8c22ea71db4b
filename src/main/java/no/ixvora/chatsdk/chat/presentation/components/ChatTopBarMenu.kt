/*
 * Adds an overflow button to a row that opens a custom dropdown of the given strings. Picking an
 * entry writes its index into the caller's clickedItemIndex and closes the menu. Whether the menu
 * is open is kept as local remembered state. The menu background is derived from the theme
 * background colour, and each entry's text colour is chosen by its index.
 */
package no.ixvora.chatsdk.chat.presentation.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ColorUtils
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor

@Composable
fun RowScope.ChatTopBarMenu(clickedItemIndex: MutableState<Int>, items: List<String>) {

    // Remembered so the open flag survives recomposition. It is set true by the icon and false on
    // dismiss or on a pick.
    var expanded: Boolean by remember { mutableStateOf(false) }
    Spacer(modifier = Modifier.padding(4.dp))
    IconButton(
        onClick = { expanded = true }) {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = "More Options"
        )
    }

    // Use your custom dropdown
    val menuBackgroundColor = ColorUtils.generateSubtleShade(ColorKindly.getKindlyColor(ItemColor.ColorBackground))

    KindlyDropdownMenu(
        expanded = expanded,
        onDismissRequest = { expanded = false },
        containerColor = menuBackgroundColor,
        items = items,
        onItemClick = { idx ->
            clickedItemIndex.value = idx
            expanded = false
        },
        itemTextColor = {
            when {
                // Index 1 is always red, whatever its text. Every other entry gets a text colour
                // readable against the derived background.
                it == 1 -> {Color.Red}
                else -> {ColorUtils.readableTextColor(menuBackgroundColor)}
            }

        },
    )

}
