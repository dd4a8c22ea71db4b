/*
 * Payload for a bot's typing start, with an optional TTL that Gson reads from the "TTL" key.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class BotStartedTypingDTO(
    @SerializedName("TTL")
    val ttl: Int?=null
)
