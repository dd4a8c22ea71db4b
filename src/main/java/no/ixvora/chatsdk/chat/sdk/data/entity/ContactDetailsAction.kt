package no.ixvora.chatsdk.chat.sdk.data.entity

import kotlinx.serialization.SerialName

/**
 * Sent through Retrofit's Gson, which writes the property names; buttons and temporaryId may be omitted.
 */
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
