/*
 * Holds the settings for one text input field in a chat form, and derives a lowercase
 * accessibility identifier from its input type and placeholder.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType

data class TextInputData(
    val text: String? = null,
    val placeholder: String? = null,
    val keyboardType: KeyboardOptions = KeyboardOptions.Default.copy(
        keyboardType = KeyboardType.Text
    ),
    val minimum: Int? = null,
    val maximum: Int? = null,
    val characterLimit: Int? = null,
    val inputType: InputType = InputType.TEXT,
    val isMultiline: Boolean = false,
    val backgroundColor: Color? = null,
    val onTextChanged: ((String) -> Unit)? = {}
) {
    // Identifier built from the input type and the placeholder text
    val accessibilityId: String
        get() {
            val type = inputType.name.lowercase()
            // A null or empty placeholder becomes no_placeholder, and spaces become underscores,
            // so type TEXT with placeholder "First name" gives text_input_text_first_name.
            val placeholderValue = placeholder?.takeIf { it.isNotEmpty() }
                ?.replace(" ", "_")?.lowercase() ?: "no_placeholder"
            return "text_input_${type}_$placeholderValue"
        }
}
