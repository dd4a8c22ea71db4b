package no.ixvora.chatsdk.chat.sdk.data.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * contactType and value must be present when decoding; buttons and temporaryId may be omitted.
 */
@Serializable
data class ContactDetailsAction(
    @SerialName("contactType")
    val contactType: String,
    @SerialName("value")
    val value: String,
    @SerialName("buttons")
    val buttons: List<ButtonDataSDK>? = null,
    @SerialName("temporaryId")
    val temporaryId: String? = null
)
