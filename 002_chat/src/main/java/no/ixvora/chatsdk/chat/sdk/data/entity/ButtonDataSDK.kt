/*
 * Describes one chat button in its serialized form, mapping snake_case keys onto Kotlin properties
 * and carrying optional slider, contact or email details from the domain layer. It also derives an
 * accessibility ID from the id and label on every read; as a getter with no backing field, that
 * value is not serialized.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import no.ixvora.chatsdk.chat.domain.entites.ContactDetails
import no.ixvora.chatsdk.chat.domain.entites.EmailDetails
import no.ixvora.chatsdk.chat.domain.entites.SliderDetails
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys take the defaults: empty label, active true, and null context and details. For id
 * null and label "Book Now", accessibilityId gives suggestion_button_unknown_book_now. Only spaces
 * are replaced, so other punctuation stays in the key.
 */
@Serializable
internal data class ButtonDataSDK(
    val id: String?,
    @SerialName("button_type")
    val buttonType: String?,
    @SerialName("language_code")
    val languageCode: String?,
    val label: String = "",
    val value: String?,
    val index: Int?,
    @SerialName("created_at")
    val createdAt: String?,
    @SerialName("updated_at")
    val updatedAt: String?,
    @SerialName("is_active")
    val isActive: Boolean = true,
    @SerialName("hide_outside_business_hours")
    val hideOutsideBusinessHours: Boolean?,
    val context: Map<String, @Contextual Any>? = null,
    @SerialName("slider_details")
    val sliderDetails: SliderDetails? = null,

    @SerialName("contact_details")
    val contactDetails: ContactDetails? = null,
    
    @SerialName("email_details")
    val emailDetails: EmailDetails? = null,
) {
    /**
     * Generates an accessibility ID from button id and label.
     *
     * @return Accessibility ID in format: suggestion_button_{id}_{sanitized_label}
     */
    val accessibilityId: String
        get() {
            // 1. Sanitize ID: Handle null or empty ID
            val sanitizedId = id?.takeIf { it.isNotEmpty() }
                ?: "unknown"

            // 2. Sanitize Label: Replace spaces with underscores, lowercase
            val sanitizedLabel = label.takeIf { it.isNotEmpty() }
                ?.replace(" ", "_")
                ?.lowercase()
                ?: "unlabeled"

            // 3. Build Key
            return "suggestion_button_${sanitizedId}_${sanitizedLabel}"
        }
}
