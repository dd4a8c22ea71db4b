/*
 * Shows a form field's label in the inherited text color and can mark the field as required.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LabelText(label: String, required: Boolean = false) {
    // A required field gets a trailing space and asterisk, so "Email" shows as "Email *". The
    // bottom padding separates the label from the input below.
    Text(
        text = label + if (required) " *" else "",
        color = Color.Unspecified,
        fontSize = 16.sp,
        modifier = Modifier.padding(bottom = 4.dp)
    )
}
