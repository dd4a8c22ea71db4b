/*
 * Renders a modal action sheet in a Compose Dialog: a centered title, an optional message, one
 * tappable row per ActionSheetItem and a fixed cancel row at the bottom. Colors come from
 * ColorKindly theme lookups. The card uses a subtle shade of the theme background, and the text
 * color is picked to stay readable on that shade. Tapping an item runs its onClick and then
 * onDismiss. The cancel row, a back press and a tap outside the dialog only call onDismiss. Test
 * tags and content descriptions are attached for UI tests and accessibility.
 */
package no.ixvora.chatsdk.chat.presentation.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ColorUtils
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor

/**
 * The caller controls visibility: the sheet is shown only while this composable is in composition,
 * so onDismiss must remove it from the composition. The default cancelButtonText is read from the
 * current context's string resources whenever the argument is omitted. The modifier is applied
 * only to the Card.
 */
@Composable
fun ActionSheetDialog(
    title: String,
    message: String? = null,
    items: List<ActionSheetItem>,
    cancelButtonText: String = LocalContext.current.getString(R.string.cancel),
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    Dialog(onDismissRequest = onDismiss) {
        // These colors are computed inside the dialog content, so they are re-read whenever that
        // content recomposes.
        val backgroundColor = ColorKindly.getKindlyColor(ItemColor.ColorBackground)
        val dialogBackgroundColor = ColorUtils.generateSubtleShade(backgroundColor)
        // The text color comes from the shaded card color, not the raw theme background, because
        // the text is drawn on the card.
        val computedTextColor = ColorUtils.readableTextColor(dialogBackgroundColor)

        val accentColor = ColorKindly.getKindlyColor(ItemColor.ColorHeaderBackground)
        // A fixed red is used for destructive rows, so this color does not follow the theme.
        val destructiveColor = Color(0xFFE53935)
        val cardShape = RoundedCornerShape(16.dp)

        Card(
            modifier = modifier
                .fillMaxWidth()
                .semantics {
                    testTag = "dialog_action_sheet"
                    // The title is part of the description, so "Delete chat" is announced as
                    // "Action sheet: Delete chat".
                    contentDescription = "Action sheet: $title"
                },
            shape = cardShape,
            backgroundColor = dialogBackgroundColor,
            elevation = 8.dp
        ) {
            Column(
                modifier = Modifier
            ) {
                // Header with title and optional message
                Text(
                    text = title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, top = 20.dp, bottom = if (message != null) 4.dp else 16.dp),
                    color = computedTextColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )

                // The title's bottom padding depends on this same null check. With a message, the
                // spacing is 4dp, then the message, then 16dp before the divider. Without one, the
                // title itself has 16dp bottom padding.
                if (message != null) {
                    Text(
                        text = message,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                        color = computedTextColor.copy(alpha = 0.6f),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                }

                // Divider
                Divider(
                    color = computedTextColor.copy(alpha = 0.1f)
                )

                // Action items
                items.forEachIndexed { index, item ->
                    val textColor = when (item.type) {
                        // This `when` is an expression over the enum with no else branch, so
                        // adding a new ActionSheetItemType will not compile until it gets a color
                        // here.
                        ActionSheetItemType.DEFAULT -> accentColor
                        ActionSheetItemType.DESTRUCTIVE -> destructiveColor
                        // A CANCEL-typed item is only dimmed. It still runs its onClick and then
                        // onDismiss, unlike the separate cancel row below.
                        ActionSheetItemType.CANCEL -> computedTextColor.copy(alpha = 0.5f)
                    }

                    // Only DESTRUCTIVE rows are drawn heavier. All other types fall back to
                    // Normal.
                    val fontWeight = when (item.type) {
                        ActionSheetItemType.DESTRUCTIVE -> FontWeight.Medium
                        else -> FontWeight.Normal
                    }

                    // The icon and the text are stacked in this Box: the icon sits at the start
                    // edge, and the full-width text is centered across the whole row. clickable
                    // comes before padding, so the padded area is also part of the touch target.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // onClick runs before onDismiss, so the action fires while the
                                // item is still composed. onDismiss is then called without any
                                // further check.
                                item.onClick()
                                onDismiss()
                            }
                            .padding(horizontal = 20.dp, vertical = 14.dp)
                            .semantics {
                                // Tags are based on position, so the third item gets
                                // "button_action_sheet_item_2". Reordering the items changes which
                                // tag each action carries.
                                testTag = "button_action_sheet_item_${index}"
                                contentDescription = "Action: ${item.text}"
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // Icon on the left if provided (Material Icons)
                        if (item.icon != null) {
                            // If both a vector icon and a drawable icon are set, the vector icon
                            // wins and drawableIcon is ignored.
                            Icon(
                                imageVector = item.icon,
                                contentDescription = null,
                                modifier = Modifier
                                    .size(22.dp)
                                    .align(Alignment.CenterStart),
                                tint = textColor
                            )
                        } else if (item.drawableIcon != null) {
                            // Drawable icon
                            Icon(
                                painter = painterResource(id = item.drawableIcon),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(22.dp)
                                    .align(Alignment.CenterStart),
                                tint = textColor
                            )
                        }

                        // Text
                        Text(
                            text = item.text,
                            modifier = Modifier
                                .fillMaxWidth()
                                .align(Alignment.Center),
                            color = textColor,
                            fontSize = 16.sp,
                            fontWeight = fontWeight,
                            textAlign = TextAlign.Center
                        )
                    }

                    // Divider between items, but not after the last one
                    if (index < items.size - 1) {
                        // Inner dividers are inset by 16dp on each side. For n items there are n -
                        // 1 of them, so none follows the last item and none appears for a single
                        // item.
                        Divider(
                            modifier = Modifier.padding(horizontal = 16.dp),
                            color = computedTextColor.copy(alpha = 0.08f)
                        )
                    }
                }

                // Cancel button
                Divider(
                    color = computedTextColor.copy(alpha = 0.1f)
                )

                // The cancel row is always shown, even when items is empty. It only calls
                // onDismiss, and it is dimmed to the same alpha as CANCEL-typed items.
                Text(
                    text = cancelButtonText,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onDismiss() }
                        .padding(vertical = 16.dp)
                        .semantics {
                            // This tag is fixed, unlike the indexed item tags, so tests can find
                            // the cancel row whatever the item list holds.
                            testTag = "button_action_sheet_cancel"
                            contentDescription = "Cancel action sheet"
                        },
                    color = computedTextColor.copy(alpha = 0.5f),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
