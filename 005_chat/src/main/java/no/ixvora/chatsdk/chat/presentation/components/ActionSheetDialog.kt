/*
 * Shows a modal action sheet: a dialog holding a rounded card with a centered title, an optional
 * message, one full-width button per ActionSheetItem and a final cancel button. Every button, and
 * any outside tap or back press, ends by calling onDismiss, so the caller holds the visibility
 * state and must hide the sheet when that callback fires. Colors derive from the theme background
 * through ColorUtils, so the text contrast follows the card's shade rather than the raw
 * background.
 */
package no.ixvora.chatsdk.chat.presentation.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.presentation.chat.components.ButtonState
import no.ixvora.chatsdk.chat.presentation.chat.components.KindlyButton
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ColorUtils
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor

/**
 * The default cancel label is read from the current context's string resources during composition.
 * The title also becomes the card's accessibility description and test tag suffix, so two sheets
 * with the same title share a tag.
 */
@Composable
fun ActionSheetDialog(
    title: String,
    message: String? = null,
    items: List<ActionSheetItem>,
    cancelButtonText: String = LocalContext.current.getString(R.string.cancel),
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A tap outside the card or a back press only calls onDismiss; no item action runs on this
    // path.
    Dialog(
        onDismissRequest = {
            onDismiss()
        }
    ) {
        // The card is painted with a subtle shade of the theme background, and the text color is
        // chosen to be readable against that shade, not against colorBg itself.
        val colorBg = ColorKindly.getKindlyColor(ItemColor.ColorBackground)
        val borderColor = ColorUtils.generateSubtleShade(colorBg)
        val colorText = ColorUtils.readableTextColor(borderColor)
        Card(
            modifier = modifier
                .fillMaxWidth()
                .semantics (false) {
                    contentDescription = title
                    testTag = "alert_dialog_$title"

                },
            shape = RoundedCornerShape(12.dp),
            backgroundColor = borderColor,
            elevation = 8.dp,
        ) {
            Column(
                modifier = Modifier.padding(16.dp)
            ) {
                //Title
                Text(
                    text = title,
                    modifier = Modifier
                        .fillMaxWidth(),
                    color = colorText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )

                //Message
                if (message != null) {
                    // This spacer sits inside the null check, so a missing message adds no extra
                    // 8dp gap under the title.
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = message,
                        modifier = Modifier
                            .fillMaxWidth(),
                        color = colorText.copy(alpha = 0.7f),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))

                // Action buttons
                items.forEachIndexed { index, item ->
                    KindlyButton(
                        modifier = Modifier.fillMaxWidth().height(48.dp)
                            .semantics (false) {
                                // A click runs the item's own action first and then onDismiss, so
                                // choosing any item also closes the sheet. Tags use the list
                                // index, so reordering items changes which tag each button gets.
                                contentDescription = "Action: ${item.text}"
                                testTag = "button_action_sheet_item_$index"
                            },
                        buttonIcon = item.drawableIcon,
                        buttonText = item.text,
                        onClick = {
                            item.onClick()
                            onDismiss()
                        },
                        buttonColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonText),
                        autoScaleText = true,
                        buttonState = ButtonState.Normal,
                        buttonColors = ButtonDefaults.outlinedButtonColors(
                            containerColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonBackground),
                            contentColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonText)
                        )
                    )

                    // Spacers go only between buttons: with three items, indices 0 and 1 get one
                    // and index 2 does not. With an empty list the loop never runs, and the two
                    // 16dp spacers sit back to back.
                    if (index < items.size - 1) {
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                }

                // This gap always separates the item buttons from the cancel button.
                Spacer(modifier = Modifier.height(16.dp))

                // Cancel button
                KindlyButton(
                    modifier = Modifier.fillMaxWidth().height(48.dp)
                        .semantics (false) {
                            // Cancel only dismisses the sheet. Its transparent container and
                            // card-text color set it apart from the filled item buttons.
                            contentDescription = "Cancel action sheet"
                            testTag = "button_action_sheet_cancel"
                        },
                    buttonText = cancelButtonText,
                    onClick = { onDismiss() },
                    buttonColor = colorText,
                    autoScaleText = true,
                    buttonState = ButtonState.Normal,
                    buttonColors = ButtonDefaults.outlinedButtonColors(
                        containerColor = Color.Transparent,
                        contentColor = colorText
                    )
                )
            }
        }
    }
}
