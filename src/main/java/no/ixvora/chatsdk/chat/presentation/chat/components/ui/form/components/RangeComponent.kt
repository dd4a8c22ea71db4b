package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Slider
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

@Composable
fun RangeSliderComponent(input: RangeSliderData) {
    // Without a key, remember seeds this once from input.value, so a later input with a different
    // value does not move the thumb.
    var sliderValue by remember { mutableStateOf(input.value) }

    Column(
        modifier = Modifier.padding(vertical = 0.dp)
    ) {
        Text(
            text = sliderValue.toInt().toString(),
            modifier = Modifier.align(alignment = Alignment.Start),
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal
        )

        val valueRange = input.min..input.max
        // Slider counts stops between the ends, not including them: min 0, max 100, step 10 gives
        // 10 - 1 = 9 inner stops, 11 positions in all. A null or zero step gives 0, a continuous slider.
        val stepCount = if (input.step != null && input.step > 0) {
            (((input.max - input.min) / input.step).toInt() - 1).coerceAtLeast(0)
        } else {
            0
        }

        Slider(
            value = sliderValue,
            onValueChange = { newValue ->
                sliderValue = newValue
                // Snap to step if step is provided
                if (input.step != null && input.step > 0) {
                    // Rounds to the nearest stop counted from min: min 0, step 10, 37.4
                    // gives 3.74, rounded to 4, so 40. The result is kept within min..max.
                    val snappedValue = (input.min + ((newValue - input.min) / input.step).roundToInt() * input.step)
                        .coerceIn(input.min, input.max)
                    sliderValue = snappedValue
                }
                // Notify about value change
                input.onValueChanged(sliderValue)
            },
            valueRange = valueRange,
            steps = stepCount,
            colors = SliderDefaults.colors(
                thumbColor = Color.Blue,
                activeTrackColor = Color.Blue
            ),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp)
                .semantics {
                    // This tag uses the starting value and stays fixed while the thumb moves.
                    testTag = input.accessibilityId
                    // Rebuilt on each recomposition, so it reads the current value, truncated to a
                    // whole number.
                    contentDescription = "Range slider, value ${sliderValue.toInt()}, range ${input.min.toInt()} to ${input.max.toInt()}"
                }
        )
    }
}
