/*
 * Holds one chat button as a kotlinx.serialization record, with optional slider, contact and email
 * details.
 */
package no.ixvora.chatsdk.chat.sdk.data.store.entity

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import no.ixvora.chatsdk.chat.domain.entites.ContactDetails
import no.ixvora.chatsdk.chat.domain.entites.EmailDetails
import no.ixvora.chatsdk.chat.domain.entites.SliderDetails

/**
 * Fields without defaults must appear in decoded input, even as null; context values need a
 * serializer for Any registered in the Json module.
 */
@Serializable
data class ButtonSDK(
    val id: String?,
    val buttonType: String?,
    val languageCode: String?,
    val label: String = "",
    val value: String?,
    val index: Int?,
    val createdAt: String? = "",
    val updatedAt: String? = "",
    val isActive: Boolean = true,
    val hideOutsideBusinessHours: Boolean?,
    val context: Map<String, @Contextual Any>? = null,
    val sliderDetails: SliderDetails? = null,
    val contactDetails: ContactDetails? = null,
    val emailDetails: EmailDetails? = null
)
