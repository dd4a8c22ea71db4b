/*
 * Names the outgoing Pusher protocol events emitted to join or leave channels.
 */
package no.ixvora.chatsdk.chat.core.socket

object PusherSocketEmitEventNames {
    val pusherSubscribe = SocketService.SocketEmitEventName("pusher:subscribe")
    val pusherUnsubscribe = SocketService.SocketEmitEventName("pusher:unsubscribe")
}
