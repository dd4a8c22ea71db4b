/*
 * Labels the three sources an event can arrive from, each with a readable name.
 */
package no.ixvora.chatsdk.chat.sdk.domain

internal sealed class EventSource(val name: String) {
    object ConnectAPI : EventSource("/connect API")

    object LatestAPI : EventSource("/latest API")

    object Pusher : EventSource("Pusher")
}
