/*
 * Describes a text field with its label, required flag and help text, and reduces it to a
 * TextInputData that holds only the input's own settings.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardType

data class ExtendedTextInputData(
    val label: String,
    val required: Boolean = false,
    val helpText: String? = null,
    val text: String? = null,
    val placeholder: String? = null,
    val keyboardType: KeyboardOptions = KeyboardOptions.Default.copy(keyboardType = KeyboardType.Text),
    val minimum: Int? = null,
    val maximum: Int? = null,
    val characterLimit: Int? = null,
    val inputType: InputType = InputType.TEXT
) {
    /**
     * Label, required and helpText are not carried into the result. Only the text, placeholder,
     * keyboard, limit and input type fields are copied.
     */
    fun toTextInputData(): TextInputData {
        return TextInputData(
            text = text,
            placeholder = placeholder,
            keyboardType = keyboardType,
            minimum = minimum,
            maximum = maximum,
            characterLimit = characterLimit,
            inputType = inputType
        )
    }
}
