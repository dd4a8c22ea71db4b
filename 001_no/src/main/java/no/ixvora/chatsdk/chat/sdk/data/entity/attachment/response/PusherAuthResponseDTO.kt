package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response

/**
 * Holds the single auth string from a Pusher channel authorization.
 */
data class PusherAuthResponseDTO(
        val auth: String
)
