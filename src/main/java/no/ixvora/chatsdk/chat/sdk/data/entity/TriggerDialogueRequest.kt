/*
 * Request body carrying one exchange id.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both serializers, kotlinx and Gson, emit the key exchange_id.
 */
@Serializable
data class TriggerDialogueRequest(
    @SerialName("exchange_id") @SerializedName("exchange_id") val exchangeId: String
)
