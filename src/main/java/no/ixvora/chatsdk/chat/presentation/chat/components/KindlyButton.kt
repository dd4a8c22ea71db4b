/*
 * Draws a full-size outlined button that shows a progress spinner while loading, or an optional
 * tinted icon followed by up to three lines of text. Each accepted tap runs the caller's callback
 * and then blocks further taps for two seconds. The blocking works through one remembered flag:
 * the click handler sets it, and an effect keyed on that flag clears it after the delay. The
 * caller's enabled flag, that local flag and the loading state together decide the enabled look. A
 * preview function renders one sample button.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor

/**
 * Colours come from the theme lookup by default. The modifier has fillMaxSize added to it, so the
 * parent's constraints decide the button's size.
 */
@Composable
fun KindlyButton(
    modifier: Modifier,
    @DrawableRes drawableRes: Int? = null,
    text: String,
    onClick: () -> Unit,
    textColor: Color = ColorKindly.getKindlyColor(ItemColor.ColorButtonText),
    enabled: Boolean = true,
    state: ButtonState = ButtonState.Normal,
    testTagValue: String? = null,
    colors: ButtonColors = ButtonDefaults.outlinedButtonColors(
        containerColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonBackground),
        contentColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonText),
        disabledContainerColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonBackground),
        disabledContentColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonText).copy(alpha = 0.6f)
    )
) {
    // The flag is remembered for as long as this composable stays in the composition. It is never
    // passed up to the caller, so every button instance debounces on its own.
    var temporarilyDisabled by remember { mutableStateOf(false) }

    // Reset the disabled state after a delay
    LaunchedEffect(temporarilyDisabled) {
        // The effect restarts whenever the flag changes. When the flag is set, the effect waits
        // and then clears it. When the flag is cleared, the restart does nothing. If the button
        // leaves the composition during the wait, the coroutine is cancelled.
        if (temporarilyDisabled) {
            delay(2000)
            temporarilyDisabled = false
        }
    }

    // Determine if the button should be enabled based on all conditions
    val effectivelyEnabled = enabled && !temporarilyDisabled && state != ButtonState.Loading

    return OutlinedButton(
        onClick = {
            if (!temporarilyDisabled && state != ButtonState.Loading) {
                // The flag is set before the callback runs, so a second tap is ignored even if it
                // arrives before recomposition. For example, a tap at 0 ms is accepted, a tap at
                // 500 ms is ignored, and taps are accepted again from about 2000 ms.
                temporarilyDisabled = true
                onClick()
            }
        },
        modifier = modifier
            .fillMaxSize()
            .padding(top = 2.dp, bottom = 2.dp)
            .semantics {
                // Screen readers announce the visible text. A given test tag is set on its own.
                contentDescription = text
                // The test tag is added only when a value is given; a null value leaves the
                // semantics without one.
                testTagValue?.let { testTag = it }
            },
        enabled = effectivelyEnabled,
        shape = RoundedCornerShape(6.dp),
        colors = colors,
        border = ButtonDefaults.outlinedButtonBorder.copy(width = 0.dp),
        contentPadding = PaddingValues(12.dp),
    ) {
        // While loading, neither the icon nor the text is drawn, so the button shows only the
        // spinner. The click handler also ignores loading taps.
        when (state) {
            ButtonState.Loading -> {
                CircularProgressIndicator(
                    modifier = Modifier
                        .width(20.dp)
                        .height(20.dp)
                        .align(Alignment.CenterVertically),
                    color = Color.DarkGray,
                    strokeWidth = 2.dp
                )
            }
            ButtonState.Normal -> {
                // A null resource draws no image, and only the text is shown.
                drawableRes?.let {
                    Image(
                        painter = painterResource(id = it),
                        contentDescription = null,
                        modifier = Modifier
                            .width(20.dp)
                            .height(20.dp)
                            .align(Alignment.CenterVertically)
                            .padding(top = 2.dp),
                        alignment = Alignment.Center,
                        colorFilter = ColorFilter.tint(
                            if (effectivelyEnabled) textColor else textColor.copy(alpha = 0.6f)
                        )
                    )
                }
                // The explicit colour overrides the colour scheme's content colour, so the
                // disabled look is built here by lowering alpha to 0.6. The icon tint above is
                // dimmed the same way.
                Text(
                    text = text,
                    modifier = Modifier
                        .wrapContentSize()
                        .align(Alignment.CenterVertically)
                        .padding(start = 2.dp, end = 2.dp),
                    color = if (effectivelyEnabled) textColor else textColor.copy(alpha = 0.6f),
                    letterSpacing = 0.3.sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Visible,
                    maxLines = 3,
                    style = TextStyle(lineHeight = 20.sp),
                )
            }
        }
    }
}

/**
 * Renders an enabled, normal-state button with the language icon for the IDE preview.
 */
@Preview
@Composable
fun ComposeKindlyButton() {
    KindlyButton(
        modifier = Modifier
            .padding(vertical = 0.dp),
        drawableRes = R.drawable.kindly_ic_language,
        text = "Buttons",
        textColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonText),
        onClick = {},
        enabled = true,
        state = ButtonState.Normal,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonBackground),
            contentColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonText)
        )
    )
}
