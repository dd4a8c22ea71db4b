/*
 * Names the incoming Pusher protocol events the socket listens for.
 */
package no.ixvora.chatsdk.chat.core.socket

object PusherSocketEventNames {
    val pusherConnectionEstablished = SocketService.SocketListenEventName("pusher:connection_established")
    /**
     * This one uses the pusher_internal prefix, unlike the other two names.
     */
    val pusherSubscriptionSucceeded = SocketService.SocketListenEventName("pusher_internal:subscription_succeeded")
    val pusherPong = SocketService.SocketListenEventName("pusher:pong")
}
