package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form

import no.ixvora.chatsdk.chat.sdk.data.entity.FormFieldDTO

internal class SingleSelectHandler(
    private val labelsToValues: Map<String, String>,
    private val formFields: MutableMap<String, FormFieldValue>,
    private val field: FormFieldDTO
) : (String) -> Unit {
    override fun invoke(selectedLabel: String) {
        // Fall back to the label itself when no value is mapped for it
        val actualValue = labelsToValues[selectedLabel] ?: selectedLabel
        // Keeps value and shown label together, e.g. label "Yes" mapped to "1" stores Text("1",
        // "Yes").
        formFields[field.slug] = FormFieldValue.Text(actualValue, selectedLabel)
    }
}
