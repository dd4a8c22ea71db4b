/*
 * Stacks a label, a text input and an optional hint in one column for a single form field. The
 * column is tagged from the label so tests and accessibility services can find it. The extended
 * input data goes through toTextInputData before it reaches the input component.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp

@Composable
fun LabeledTextInput(input: ExtendedTextInputData) {
    // Only spaces are replaced, and the result is lowercased. "First Name" becomes "first_name",
    // so the tag is "labeled_input_first_name".
    val testKey = input.label.replace(" ", "_").lowercase()

    Column(
        modifier = Modifier
            .padding(vertical = 8.dp)
            .semantics(mergeDescendants = false) {
                testTag = "labeled_input_$testKey"
                contentDescription = "Labeled text input for ${input.label}"
            },
        verticalArrangement = Arrangement.Top
    ) {
        // The call order here sets the on-screen order: label first, hint last.
        LabelText(label = input.label, required = input.required)
        TextInputComponent(input.toTextInputData())
        HelpText(helpText = input.helpText)
    }
}
