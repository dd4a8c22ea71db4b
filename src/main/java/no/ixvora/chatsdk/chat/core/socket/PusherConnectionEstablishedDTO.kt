/*
 * Decodes a JSON object whose snake_case socket_id and activity_timeout fields must both be
 * present.
 */
package no.ixvora.chatsdk.chat.core.socket

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PusherConnectionEstablishedDTO(
    @SerialName("socket_id")
    val socketId: String,

    @SerialName("activity_timeout")
    val activityTimeout: Double
)
