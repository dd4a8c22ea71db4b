/*
 * Renders one form text field in Compose, with its content, styling and validation all driven by a
 * TextInputData. TextInputComponent keeps the typed text and the latest error message in
 * remembered state. Every edit runs validateInput, stores its message, stores the new text and
 * forwards it to onTextChanged. validateInput checks the character limit first, then, for NUMBER
 * inputs, integer parsing and the minimum and maximum bounds, returning the first failure it
 * meets.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ColorUtils
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor

@Composable
fun TextInputComponent(data: TextInputData) {
    // remember has no keys, so data.text is read only on first composition; a different data.text
    // on recomposition does not replace what the user sees.
    var text by remember { mutableStateOf(data.text ?: "") }
    // Starts as null, so no error shows before the first edit, even if the initial text would fail
    // validation.
    var validationError by remember { mutableStateOf<String?>(null) }

    // An explicit backgroundColor wins; otherwise the theme's input background is used, and every
    // text colour below is derived from this value.
    val background = data.backgroundColor ?: ColorKindly.getKindlyColor(ItemColor.ColorInputBackground)

    val baseModifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 0.dp)
        .clip(RoundedCornerShape(20.dp))
        .background(background)
        .padding(horizontal = 16.dp, vertical = 8.dp)

    // contentDescription falls back to a generic label when there is no placeholder.
    val modifier = baseModifier.semantics(mergeDescendants = false) {
        testTag = data.accessibilityId
        contentDescription = data.placeholder ?: "Text input field"
    }

    // Picks white or black, whichever reads better on the resolved background.
    val textColor = ColorUtils.readableTextColor(
        backgroundColor = background,
        lightColor = Color.White,
        darkColor = Color.Black
    )

    val textStyle = TextStyle(
        color = textColor,
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal
    )

    // ✅ Select keyboard based on input type
    val keyboardOptions = when (data.inputType) {
        // Only NUMBER and EMAIL override the keyboard; every other input type keeps the caller's
        // data.keyboardType unchanged.
        InputType.NUMBER -> KeyboardOptions.Default.copy(keyboardType = KeyboardType.Number)
        InputType.EMAIL -> KeyboardOptions.Default.copy(keyboardType = KeyboardType.Email)
        else -> data.keyboardType // fallback to provided
    }

    @Suppress("AssignedValueIsNeverRead")
    Box(contentAlignment = Alignment.CenterStart, modifier = modifier) {
        BasicTextField(
            value = text,
            onValueChange = {
                // Text is always accepted; the validation result only drives the error message
                validationError = validateInput(data, it).second
                text = it
                data.onTextChanged?.invoke(it)
            },
            textStyle = textStyle,
            keyboardOptions = keyboardOptions,
            singleLine = !data.isMultiline,
            maxLines = if (data.isMultiline) Int.MAX_VALUE else 1,
            cursorBrush = SolidColor(
                ColorUtils.readableTextColor(
                    backgroundColor = background,
                    lightColor = Color.White,
                    darkColor = Color.Black
                )
            ),
            decorationBox = { innerTextField ->
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                    // The placeholder is drawn only while the field is empty, in the same box as
                    // innerTextField, so the cursor appears over it.
                    if (text.isEmpty()) {
                        Text(
                            text = data.placeholder ?: "",
                            color = ColorUtils.readableTextColor(
                                backgroundColor = background,
                                lightColor = Color.White,
                                darkColor = Color.Black
                            ).copy(alpha = 0.6f),
                            fontSize = 16.sp
                        )
                    }
                    innerTextField()
                }
            }
        )

    }

    // Show validation error message if any
    if (validationError != null) {
        // Sits outside the field's Box, so where it appears depends on the caller's layout.
        Text(
            text = validationError ?: "",
            color = Color.Red,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}

private fun validateInput(data: TextInputData, text: String): Pair<Boolean, String?> {
    // An empty value always passes, so clearing the field removes any error, even with a minimum
    // set.
    if (text.isEmpty()) return true to null

    // The length check runs before the number checks. With a limit of 5, "123456" reports only the
    // length error.
    if (data.characterLimit != null && text.length > data.characterLimit) {
        return false to "Text exceeds character limit of ${data.characterLimit}."
    }

    if (data.inputType == InputType.NUMBER) {
        // Decimals such as "3.5", a lone "-" and values outside the Int range give null and fail
        // as not a number. With minimum 1, "0" parses but fails the minimum check.
        val number = text.toIntOrNull()
        if (number == null && text.isNotEmpty()) {
            return false to "Input is not a valid number."
        }
        if (number != null) {
            if (data.minimum != null && number < data.minimum) {
                return false to "Number is less than the minimum limit of ${data.minimum}."
            }
            if (data.maximum != null && number > data.maximum) {
                return false to "Number exceeds the maximum limit of ${data.maximum}."
            }
        }
    }

    // Reached when every applicable check passes, or when a non-NUMBER input is within the
    // character limit.
    return true to null
}
