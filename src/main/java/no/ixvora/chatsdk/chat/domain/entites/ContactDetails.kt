/*
 * Describes a serializable contact input field; defaults let absent JSON keys decode as an
 * email-type entry with empty label and text.
 */
package no.ixvora.chatsdk.chat.domain.entites

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ContactDetails(
    val id: String? = null,
    @SerialName("contact_type") val contactType: String = CONTACT_TYPE_EMAIL,
    val label: String = "",
    @SerialName("edit_text") val editText: String = "",
    val placeholder: String? = null,
) {
    /**
     * Case-insensitive, so "EMAIL" counts; any other type gives false.
     */
    val isEmail: Boolean
        get() = contactType.equals(CONTACT_TYPE_EMAIL, ignoreCase = true)

    companion object {
        const val CONTACT_TYPE_EMAIL = "email"
        const val CONTACT_TYPE_PHONE = "phone_number"
    }
}
