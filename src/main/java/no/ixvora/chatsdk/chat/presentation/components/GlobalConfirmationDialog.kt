/*
 * Shows a modal confirmation card with a title, an optional icon, a message and two equal-width
 * buttons. The card and text colours are taken from the account's theme colours. A tap outside the
 * card, the back action and the Cancel button all call onCancel, and Confirm calls onConfirm.
 * Nothing here closes the dialog, so the caller controls how long it stays composed. Each button
 * label goes through a private helper that shrinks the text one sp at a time until it fits on one
 * line, and wraps it once the minimum size is reached.
 */
package no.ixvora.chatsdk.chat.presentation.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ColorUtils
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor

/**
 * Reusable confirmation dialog that can be used throughout the app.
 *
 * Font colors respect the account's background color for proper readability.
 */
@Composable
fun GlobalConfirmationDialog(
    title: String,
    message: String,
    confirmText: String,
    cancelText: String = LocalContext.current.getString(R.string.cancel),
    icon: ImageVector? = null,
    iconRes: Int? = null,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Passing onCancel as the dismiss handler makes an outside tap or the back action behave
    // exactly like the Cancel button.
    Dialog(
        onDismissRequest = onCancel
    ) {
        // Get account colors for better font contrast
        val backgroundColor = ColorKindly.getKindlyColor(ItemColor.ColorBackground)
        // The card is filled with a shade generated from the account background rather than the
        // background itself, so the dialog stands apart from the screen behind it.
        val subtleBorderColor = ColorUtils.generateSubtleShade(backgroundColor)


        // Title and message colours are chosen against the card shade, because that shade, not the
        // raw background, sits behind the text.
        val dialogTextColor = ColorUtils.readableTextColor(subtleBorderColor)

        // The test tag is fixed, while the content description embeds the title, so accessibility
        // output differs per dialog but tests can always find it by tag.
        Card(
            modifier = modifier
                .semantics {
                    testTag = "dialog_confirmation"
                    contentDescription = "Confirmation dialog: $title"
                },
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(
                containerColor = subtleBorderColor
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            Column(
                modifier = Modifier.padding(16.dp)
            ) {
                // Title Row


                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Icon if provided
                    if (icon != null) {
                        // A vector icon takes precedence: if both icon and iconRes are given,
                        // iconRes is ignored. If neither is given, no spacer is added and the
                        // title starts at the card's left padding.
                        Icon(
                            imageVector = icon,
                            contentDescription = "Icon",
                            modifier = Modifier.size(24.dp),
                            tint = ColorKindly.getKindlyColor(ItemColor.ColorButtonBackground)
                        )
                        // The gap exists only when an icon is drawn, so there is no stray leading
                        // space before an icon-less title.
                        Spacer(modifier = Modifier.width(8.dp))
                    } else if (iconRes != null) {
                        // The drawable is tinted with the same button background colour as the
                        // vector icon, so both icon kinds look alike.
                        Icon(
                            painter = painterResource(id = iconRes),
                            contentDescription = "Icon",
                            modifier = Modifier.size(24.dp),
                            tint = ColorKindly.getKindlyColor(ItemColor.ColorButtonBackground)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                    }

                    Text(
                        text = title,
                        modifier = Modifier
                            .semantics {
                                testTag = "text_dialog_title"
                                contentDescription = "Dialog title: $title"
                            },
                        color = dialogTextColor,
                        fontWeight = FontWeight.Bold
                    )

                }



                // The gaps below the title (8dp) and below the message (16dp) separate the title,
                // the message and the button row.
                Spacer(modifier = Modifier.height(8.dp))

                // Message
                Text(
                    text = message,
                    modifier = Modifier
                        .semantics {
                            testTag = "text_dialog_message"
                            contentDescription = "Dialog message: $message"
                        },
                    color = dialogTextColor
                )

                Spacer(modifier = Modifier.height(16.dp))

                // Buttons Row
                Row(
                    modifier = Modifier.height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Cancel Button
                    Button(
                        onClick = onCancel,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .semantics {
                                // The row measures at IntrinsicSize.Min height and each button
                                // fills that height. As a result, both buttons match the taller
                                // one, for example when one label has wrapped to two lines.
                                // weight(1f) on each button splits the width evenly.
                                testTag = "button_dialog_cancel"
                                contentDescription = "Cancel: $cancelText"
                            },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.LightGray
                        )
                    ) {
                        // The cancel label colour is derived from the fixed LightGray container,
                        // not from the account theme.
                        ButtonAutoShrinkText(
                            text = cancelText,
                            color = ColorUtils.readableTextColor(Color.LightGray)
                        )
                    }

                    Spacer(modifier = Modifier.width(8.dp))

                    // Confirm Button
                    Button(
                        onClick = onConfirm,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .semantics {
                                testTag = "button_dialog_confirm"
                                contentDescription = "Confirm: $confirmText"
                            },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonBackground)

                        )
                    ) {
                        // Calculate readable text color for the button itself
                        val buttonBackgroundColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonBackground)
                        // The label colour is computed from the same theme colour used for this
                        // button's container, so the text stays readable on any account colour.
                        val buttonTextColor = ColorUtils.readableTextColor(buttonBackgroundColor)

                        ButtonAutoShrinkText(
                            text = confirmText,
                            color = buttonTextColor
                        )
                    }
                }
            }
        }
    }
}



/**
 * Fits a label into its button by repeated layout passes. Each pass that overflows the width
 * lowers the font by 1sp and recomposes. Once the minimum is reached and the text still overflows,
 * it switches to wrapping. The text stays invisible until one of these outcomes is settled. All
 * three states are keyed on text, so a new label starts again from fontSize on one line, hidden.
 */
@Composable
private fun ButtonAutoShrinkText(
    text: String,
    color: Color,
    fontSize: TextUnit = 14.sp,
    minFontSize: TextUnit = 11.sp
) {
    // 1. Track the font size, initialized from 'fontSize' and reset when the text changes.
    var currentSize by remember(text) { mutableStateOf(fontSize) }

    // 2. The switch to allow wrapping
    var allowWrap by remember(text) { mutableStateOf(false) }

    // 3. State to control visibility (Hidden until measured)
    var isVisible by remember(text) { mutableStateOf(false) }

    // The text is always measured and takes up its space even while hidden. Only drawing is
    // skipped, so the button does not jump size when the label appears.
    Text(
        text = text,
        modifier = Modifier.drawWithContent {
            if (isVisible) {
                // Intermediate oversized or clipped frames are never drawn, only the settled size.
                drawContent()
            }
        },
        color = color,
        fontSize = currentSize,
        textAlign = TextAlign.Center,
        // If allowWrap is false, maxLines is 1. If true, we allow as many as needed.
        softWrap = allowWrap,
        maxLines = if (allowWrap) Int.MAX_VALUE else 1,
        onTextLayout = { textLayoutResult ->
            if (textLayoutResult.didOverflowWidth && currentSize.value > minFontSize.value) {
                // Shrink one step
                currentSize = (currentSize.value - 1f).coerceAtLeast(minFontSize.value).sp
            } else if (textLayoutResult.didOverflowWidth) {
                // Reached the minimum size: wrap instead and show
                allowWrap = true
                // Example with the defaults: a long label overflows at 14sp, then 13, then 12,
                // each pass triggering another layout. At 11sp it still overflows, so wrapping is
                // enabled and the text is shown. A 11.5sp start would drop to 11, not 10.5,
                // because of coerceAtLeast. If the label never overflows, the else branch shows it
                // at 14sp on the first pass.
                isVisible = true
            } else {
                // If we don't overflow, we are good to show
                isVisible = true
            }
        }
    )
}
