package no.ixvora.chatsdk.chat.sdk.data.entity

import com.google.gson.annotations.SerializedName

class FormFieldDTO(
    @SerializedName("input_type") val inputType: FormFieldInputType,
    @SerializedName("required") val required: Boolean,
    @SerializedName("order") val order: Int,
    @SerializedName("slug") val slug: String,
    @SerializedName("texts") val texts: FormFieldTextsDTO,
    @SerializedName("attributes") val attributes: FormFieldAttributesDTO?,
    @SerializedName("validators") val validators: List<FormFieldValidatorDTO>?
) {
    // Helper to find the first defined MaxLength
    val firstMaxLength: Int? = validators?.firstOrNull { it.maxLength != null }?.maxLength

    // Helper to find the first defined Minimum
    val firstMinimum: Int? = validators?.firstOrNull { it.minimum != null }?.minimum

    // Helper to find the first defined Maximum
    val firstMaximum: Int? = validators?.firstOrNull { it.maximum != null }?.maximum

    // Generate accessibility identifier based on input type, slug, and label
    val accessibilityId: String
        get() {
            // Only spaces are replaced before lowercasing, and an empty label becomes "unlabeled".
            // Example: TEXT, slug "email", label "Your Email" gives
            // "form_field_text_email_your_email".
            val formattedLabel =
                texts.label.takeIf { it.isNotEmpty() }?.replace(" ", "_")?.lowercase() ?: "unlabeled"
            // The id depends on enum constant names, so renaming a constant changes it.
            val inputTypeName = inputType.name.lowercase()
            return "form_field_${inputTypeName}_${slug}_${formattedLabel}"
        }
}
