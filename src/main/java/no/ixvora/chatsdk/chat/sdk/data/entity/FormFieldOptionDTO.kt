/*
 * Describes one selectable choice of a form field and derives an accessibility identifier from its
 * id and label.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class FormFieldOptionDTO(
    @SerializedName("id") val id: String?,
    @SerializedName("label") val label: String,
    @SerializedName("value") val value: String
) {
    // Generate accessibility identifier based on label and id
    val accessibilityId: String
        get() {
            val formattedLabel = label.takeIf { it.isNotEmpty() }?.replace(" ", "_")?.lowercase() ?: "unlabeled"
            val formattedId = id?.takeIf { it.isNotEmpty() } ?: "unknown"
            // For example, a null id with the label "Yes please" gives
            // form_option_unknown_yes_please.
            return "form_option_${formattedId}_${formattedLabel}"
        }
}
