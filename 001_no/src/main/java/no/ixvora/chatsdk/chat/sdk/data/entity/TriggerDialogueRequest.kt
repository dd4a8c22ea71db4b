package no.ixvora.chatsdk.chat.sdk.data.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized request with one field, sent under the snake_case JSON key exchange_id.
 */
@Serializable
internal data class TriggerDialogueRequest(
    @SerialName("exchange_id") val exchangeId: String
)
