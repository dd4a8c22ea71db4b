/*
 * Adds or removes one option of a multi-select field, keyed by the field's slug, and writes the
 * resulting list back as a new selection.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form

import no.ixvora.chatsdk.chat.sdk.data.entity.FormFieldDTO

internal class MultiSelectToggleHandler(
    private val labelsToValues: Map<String, String>,
    private val formFields: MutableMap<String, FormFieldValue>,
    private val field: FormFieldDTO
) : (String, Boolean) -> Unit {
    override fun invoke(optionLabel: String, isSelected: Boolean) {
        // A label with no mapped value is stored as itself: with Red mapped to r, toggling Red on
        // adds r, while toggling Blue on adds Blue.
        val actualValue = labelsToValues[optionLabel] ?: optionLabel
        val currentValues =
            (formFields[field.slug] as? FormFieldValue.MultipleSelection)?.selectedValues?.toMutableList() ?: mutableListOf()
        if (isSelected) {
            currentValues.add(actualValue)
        } else {
            currentValues.remove(actualValue)
        }
        formFields[field.slug] = FormFieldValue.MultipleSelection(currentValues)
    }
}
