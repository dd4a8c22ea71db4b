/*
 * kotlinx serialization model holding the auth string of a Pusher authorization response.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response

import kotlinx.serialization.Serializable

@Serializable
data class PusherAuthResponseDTO(
        val auth: String
)
