/*
 * Models a message action reply decoded with kotlinx.serialization, mapping mixed-style JSON keys
 * onto nullable string properties.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so decoding still succeeds when any of these keys is missing.
 */
@Serializable
data class MessageActionResponse(
    @SerialName("chatmessage_id")
    val chatmessageId: String? = null,
    @SerialName("id")
    val id: String? = null,
    @SerialName("created")
    val created: String? = null,
    @SerialName("temporaryId")
    val temporaryId: String? = null
)
