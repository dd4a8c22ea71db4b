/*
 * Records the latest text of one input under the field's slug, replacing whatever was stored and
 * keeping no label.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form

import no.ixvora.chatsdk.chat.sdk.data.entity.FormFieldDTO

internal class TextInputHandler3(
    private val formFields: MutableMap<String, FormFieldValue>,
    private val field: FormFieldDTO
) : (String) -> Unit {
    override fun invoke(text: String) {
        formFields[field.slug] = FormFieldValue.Text(text)
    }
}
