/*
 * Stores a slider value for one field as text using Float.toString, so 3f becomes 3.0 and 3.5f
 * becomes 3.5.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form

import no.ixvora.chatsdk.chat.sdk.data.entity.FormFieldDTO

internal class RangeValueHandler(
    private val formFields: MutableMap<String, FormFieldValue>,
    private val field: FormFieldDTO
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        formFields[field.slug] = FormFieldValue.Text(value.toString())
    }
}
