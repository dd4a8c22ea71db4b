/*
 * Draws a vertical list of checkbox rows, one for each option, and marks a row checked when
 * selectedOptions contains its text. Tapping the row or the box passes the option and its new
 * state to onOptionToggled. The caller owns the selection, so nothing changes on screen until it
 * recomposes with an updated list.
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
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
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

@Composable
fun CheckboxComponent(
    options: List<String>,
    selectedOptions: List<String>,
    onOptionToggled: (String, Boolean) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics {
                testTag = "checkbox_group"
                contentDescription = "Checkbox options group"
            },
        verticalArrangement = Arrangement.Top
    ) {
        // Options with duplicate text produce rows that share the same checked state and test tag.
        // Each row does a linear contains lookup in selectedOptions.
        options.forEach { option ->
            val isChecked = selectedOptions.contains(option)
            
            // A click on the row reports the inverse of the current state, so tapping the label
            // toggles it just as tapping the box does.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOptionToggled(option, !isChecked) }
                    .padding(vertical = 0.dp)
                    .semantics {
                        // Only spaces are replaced before lowercasing. For example, "Next Week"
                        // becomes "checkbox_next_week", and any other characters stay in the tag.
                        testTag = "checkbox_${option.replace(" ", "_").lowercase()}"
                        contentDescription = if (isChecked) "$option, checked" else "$option, unchecked"
                    },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(
                    checked = isChecked,
                    onCheckedChange = { onOptionToggled(option, it) },
                    colors = CheckboxDefaults.colors(
                        checkedColor = Color.Blue,
                        uncheckedColor = Color.Gray
                    )
                )
                
                Spacer(modifier = Modifier.width(8.dp))
                
                Text(
                    text = option,
                    fontSize = 16.sp
                )
            }
        }
    }
}
