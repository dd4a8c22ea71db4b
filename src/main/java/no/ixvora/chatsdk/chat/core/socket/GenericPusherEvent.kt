package no.ixvora.chatsdk.chat.core.socket

/**
 * A Pusher event whose data is decoded to T.
 */
internal data class GenericPusherEvent<T>(
    val event: String,
    val data: T?,
    val channel: String
)
