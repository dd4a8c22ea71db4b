/*
 * Shows a confirmation card asking the user whether to end the chat with a human, with a cancel
 * button and a confirm button. The card color is a subtle shade of the configured background
 * color, and the text color is computed from that shade. Each label comes from LanguageConfigs,
 * with a bundled string resource passed as the default. The composable holds no state; the buttons
 * only call the callbacks the caller passes in, so the caller decides when the card appears and
 * what ending the handover does.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui.handover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.Card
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
import androidx.compose.ui.unit.dp
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.presentation.configurations.ItemLanguage
import no.ixvora.chatsdk.chat.presentation.configurations.LanguageConfigs
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ColorUtils
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor

/**
 * onDismiss is wired only to the cancel button. This is a plain Card and not a Dialog, so there is
 * no outside-tap or back handling here. The caller's modifier goes on the Card, and the semantics
 * below are chained after it.
 */
@Composable
fun EndHandoverConfirmation(
    onDismiss: () -> Unit,
    onLeaveHandoverClicked: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colorBackground = ColorKindly.getKindlyColor(
        item = ItemColor.ColorBackground,
    )
    val modalColor = ColorUtils.generateSubtleShade(colorBackground)
    // The text color is derived from modalColor, not colorBackground, so contrast is measured
    // against the surface actually drawn behind the text.
    val textColor = ColorUtils.readableTextColor(modalColor)

    // Only the top corners are rounded, so the bottom edge of the card stays square.
    val cardShape = RoundedCornerShape(
        topStart = 8.dp,
        topEnd = 8.dp
    )
    // The test tag and description are added after the caller's modifier, so any semantics the
    // caller set stay in the chain.
    Card(
        modifier = modifier.semantics {
            testTag = "dialog_end_handover"
            contentDescription = "End handover confirmation dialog"
        },
        shape = cardShape,
        backgroundColor = modalColor,
        elevation = 0.dp
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon tint uses the same configured button color as the confirm button, so
                // changing that color changes both.
                Icon(
                    painter = painterResource(R.drawable.kindly_ic_exit_to_app),
                    contentDescription = "Warning",
                    modifier = Modifier.size(24.dp),
                    tint = ColorKindly.getKindlyColor(
                        ItemColor.ColorButtonBackground
                    )
                )
                Spacer(modifier = Modifier.width(8.dp))
                // LocalContext.current is read at each call site in composition, as getLanguage
                // needs a Context for the resource default.
                Text(
                    text = LanguageConfigs.getLanguage(
                        context = LocalContext.current,
                        item = ItemLanguage.UserEndHandoverModalTitleText,
                        defaultResId = R.string.do_you_wish_to_end_chat_with_human
                    ),
                    color = textColor,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = LanguageConfigs.getLanguage(
                    context = LocalContext.current,
                    item = ItemLanguage.UserEndHandoverModalDescriptionText,
                    defaultResId = R.string.if_you_leave_you_will_have_to_request_a_new_chat
                ),
                color = textColor
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons use weight(1f), so they split the row width left after the 8dp
                // spacer equally. For example, a 300dp row gives each button 146dp.
                Button(
                    onClick = onDismiss,
                    modifier = Modifier
                        .weight(1f)
                        .semantics {
                            testTag = "button_end_handover_cancel"
                            contentDescription = "Cancel ending handover"
                        },
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = Color.LightGray
                    )
                ) {
                    // No color is set here, so the cancel label uses the Button's default content
                    // color on the LightGray background.
                    Text(
                        text = LanguageConfigs.getLanguage(
                            context = LocalContext.current,
                            item = ItemLanguage.CancelButton,
                            defaultResId = R.string.cancel
                        )
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                Button(
                    onClick = onLeaveHandoverClicked,
                    modifier = Modifier
                        .weight(1f)
                        .semantics {
                            testTag = "button_end_handover_confirm"
                            contentDescription = "Confirm end handover"
                        },
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = ColorKindly.getKindlyColor(
                            item = ItemColor.ColorButtonBackground
                        )
                    )
                ) {
                    // The label is always white, whatever the configured button color is, so a
                    // light button color would give low contrast.
                    Text(
                        text = LanguageConfigs.getLanguage(
                            context = LocalContext.current,
                            item = ItemLanguage.UserEndHandoverButtonText,
                            defaultResId = R.string.end_human_chat
                        ),
                        color = Color.White
                    )
                }
            }
        }
    }
}
