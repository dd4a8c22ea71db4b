/*
 * Renders a form's options as a vertical list of labeled checkboxes and marks an option checked
 * when the caller's selected list contains it. The caller owns the selection: a tap only reports
 * the option and its requested new state through onCheckedChange, and the ticks change only when a
 * new selected list comes back. Each row also carries a test tag and a spoken checked or unchecked
 * state.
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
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
    selected: List<String>,
    onCheckedChange: (String, Boolean) -> Unit,
    checkedColor: Color = Color.Blue,
    uncheckedColor: Color = Color.Gray
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics {
                // Group all checkbox options under one semantic container
                testTag = "checkbox_group"
                contentDescription = "Checkbox options group"
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Membership is tested by string equality, so duplicate options draw duplicate rows that
        // share one tag and always toggle together.
        options.forEach { option ->
            val isChecked = selected.contains(option)
            // Spaces become underscores and letters are lowercased, so "Yes Please" gets the tag
            // "checkbox_yes_please".
            val itemTag = "checkbox_${option.replace(" ", "_").lowercase()}"

            // A tap anywhere on the row sends the negation of the current state, so the label
            // toggles the option just as the box does.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onCheckedChange(option, !isChecked) }
                    .padding(vertical = 0.dp)
                    .semantics {
                        // Assign a test tag for automation
                        this.testTag = itemTag

                        // Add a content description for screen readers
                        contentDescription =
                            if (isChecked) "$option, checked"
                            else "$option, unchecked"
                    }
            ) {
                // The box reports the value Checkbox passes in, which goes to the same callback as
                // the row's tap.
                Checkbox(
                    checked = isChecked,
                    onCheckedChange = { checked -> onCheckedChange(option, checked) },
                    colors = CheckboxDefaults.colors(
                        checkedColor = checkedColor,
                        uncheckedColor = uncheckedColor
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
