/*
 * Snapshot of chat display and connection flags carried by state events.
 */
package no.ixvora.chatsdk.chat.models

data class KindlyEventState(
    val isChatDisplayed: Boolean,
    val isStarted: Boolean,
    val isSocketConnected: Boolean,
    val isConnected: Boolean,
    val connectionState: String
)
