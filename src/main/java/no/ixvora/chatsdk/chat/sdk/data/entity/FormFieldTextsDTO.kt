/*
 * Holds a field's display texts and derives an accessibility identifier from the label.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class FormFieldTextsDTO(
    @SerializedName("label") val label: String,
    @SerializedName("placeholder_text") val placeholderText: String?,
    @SerializedName("help_text") val helpText: String?
) {
    // Generate accessibility identifier based on label text
    val accessibilityId: String
        get() {
            // Only spaces are replaced, so "Full Name" gives form_field_text_full_name, and an
            // empty label gives form_field_text_unlabeled.
            val formattedLabel = label.takeIf { it.isNotEmpty() }?.replace(" ", "_")?.lowercase() ?: "unlabeled"
            return "form_field_text_${formattedLabel}"
        }
}
