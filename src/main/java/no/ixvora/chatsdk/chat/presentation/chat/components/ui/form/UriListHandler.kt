/*
 * Stores the picked file URIs for one field under its slug. An empty pick still records a Files
 * entry with no items rather than removing the key.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form

import android.net.Uri
import no.ixvora.chatsdk.chat.sdk.data.entity.FormFieldDTO

internal class UriListHandler(
    private val formFields: MutableMap<String, FormFieldValue>,
    private val field: FormFieldDTO
) : (List<Uri>) -> Unit {
    override fun invoke(uris: List<Uri>) {
        if (uris.isEmpty()) {
            formFields[field.slug] = FormFieldValue.Files(emptyList())
        } else {
            formFields[field.slug] = FormFieldValue.Files(uris)
        }
    }
}
