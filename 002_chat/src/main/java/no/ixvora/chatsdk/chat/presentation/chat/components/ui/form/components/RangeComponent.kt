/*
 * Renders a form slider configured by RangeSliderData. The slider keeps its own position in
 * remembered state and shows that position as a label above the track, using the data's formatter.
 * When a positive step is set, each drag snaps to that step before the value is passed to
 * onValueChanged.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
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
import kotlin.ranges.coerceIn

/**
 * The displayed position is local state, so the caller learns of changes only through
 * onValueChanged.
 */
@Composable
fun RangeSliderComponent(
    data: RangeSliderData
) {
    // The state is seeded from data.value and reset only when stateKey changes, so a new
    // data.value under the same key does not move the thumb.
    var value by remember(data.stateKey) { mutableStateOf(data.value) }

    Column(
        modifier = Modifier.padding(vertical = 0.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // NOTE: The Value Label
        Text(
            text = data.formatValue(value),
            modifier = Modifier.align(Alignment.Start),
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
        )

        // NOTE: Calculate the number of steps for the discrete slider
        val steps = if (data.step != null && data.step > 0) {
            (((data.max - data.min) / data.step).toInt() - 1).coerceAtLeast(0)
        } else {
            0 // Continuous slider if no step is provided
        }

        // Slider's steps counts interior stops, so 0..100 with step 25 gives 100/25 − 1 = 3 stops:
        // 25, 50 and 75.
        Slider(
            value = value,
            onValueChange = { newValue ->
                value = newValue
                // NOTE: Round to the nearest step if step is defined
                if (data.step != null && data.step > 0) {
                    // With min 0 and step 25, a drag to 37 gives 1.48, which rounds to 1 and snaps
                    // to 25.
                    val roundedValue = ((newValue - data.min) / data.step).roundToInt()
                    // The clamp matters when the range is not a whole number of steps: with max 90
                    // and step 25, 90 gives 3.6, which rounds to 4 (100) and is clamped to 90.
                    value = (data.min + roundedValue * data.step).coerceIn(data.min, data.max)
                }
                data.onValueChanged(value)
            },
            valueRange = data.min..data.max,
            steps = steps,
            colors = SliderDefaults.colors(
                activeTrackColor = Color.Blue,
                thumbColor = Color.Blue
            ),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp)
                .semantics(mergeDescendants = false) {
                    // The tag uses data.value as given, truncated, and not the live position.
                    testTag = data.accessibilityId
                    // The live value is read here, while the range bounds are truncated to whole
                    // numbers.
                    contentDescription =
                        "Range slider, value ${data.formatValue(value)}, range ${data.min.toInt()} to ${data.max.toInt()}"
                }
        )
    }
}
