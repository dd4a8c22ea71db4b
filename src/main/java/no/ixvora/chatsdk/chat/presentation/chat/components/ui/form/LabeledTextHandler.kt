/*
 * Stores a text answer for one field under its slug, keeping both the entered value and the label
 * shown alongside it.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form

import no.ixvora.chatsdk.chat.sdk.data.entity.FormFieldDTO

internal class LabeledTextHandler(
    private val formFields: MutableMap<String, FormFieldValue>,
    private val field: FormFieldDTO
) : (String, String) -> Unit {
    override fun invoke(value: String, label: String) {
        formFields[field.slug] = FormFieldValue.Text(value, label)
    }
}
