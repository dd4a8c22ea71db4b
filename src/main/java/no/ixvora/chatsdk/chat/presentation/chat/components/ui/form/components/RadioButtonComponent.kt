/*
 * Shows a vertical list of single-choice options, marks the one equal to selectedOption, and
 * reports taps through onOptionSelected. No selection state is kept here, so the caller must pass
 * the new value back in for the mark to move. Each row gets its own test tag and spoken
 * description.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.RadioButton
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ColorUtils
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor

/**
 * A null selectedOption leaves every option unmarked. Duplicate strings in options are all marked
 * together and share one test tag.
 */
@Composable
fun RadioButtonComponent(
    options: List<String>,
    selectedOption: String?,
    onOptionSelected: (String) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) {
                testTag = "radio_button_group"
                contentDescription = "Radio button options group"
            },
        verticalArrangement = Arrangement.Top
    ) {
        options.forEach { option ->
            val isSelected = option == selectedOption
            // For example, "Yes please" becomes "radio_yes_please". Only spaces are replaced, so
            // other characters stay as written.
            val optionTestTag = "radio_${option.replace(" ", "_").lowercase()}"
            
            // Both the row and the radio call onOptionSelected, so tapping the label also selects.
            // Tapping the option that is already selected still fires the callback.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOptionSelected(option) }
                    .padding(bottom = 0.dp)
                    .semantics(mergeDescendants = false) {
                        testTag = optionTestTag
                        // The description states the selection, so each row reads it aloud on its
                        // own.
                        contentDescription = if (isSelected) "$option, selected" else "$option, not selected"
                    },
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(
                    selected = isSelected,
                    onClick = { onOptionSelected(option) },
                    colors = RadioButtonDefaults.colors(selectedColor = Color.Blue)
                )
                Spacer(modifier = Modifier.width(8.dp))
                // ColorUtils.readableTextColor sets the label colour from the input background
                // colour, with white and black passed as the choices.
                Text(
                    text = option,
                    color =  ColorUtils.readableTextColor(
                        ColorKindly.getKindlyColor(ItemColor.ColorInputBackground),
                        Color.White,
                        Color.Black
                    ),
                    fontSize = 16.sp
                )
            }
        }
    }
}
