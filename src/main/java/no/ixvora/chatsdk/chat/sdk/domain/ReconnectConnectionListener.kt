/*
 * Acts as a Pusher connection listener that refetches the latest messages on the first change to
 * CONNECTED, then unbinds itself from CONNECTED events. Every state change is reported to
 * ChatManager first. When inHandover is true, a second fetch follows two seconds later.
 */
package no.ixvora.chatsdk.chat.sdk.domain

import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger

class ReconnectConnectionListener(
    private val chatManager: ChatManager,
    private val inHandover: Boolean
) : ConnectionEventListener {
    override fun onConnectionStateChange(change: ConnectionStateChange) {
        // Every state, not only CONNECTED, is mirrored into ChatManager so its stored Pusher state
        // stays current.
        chatManager.updatePusherState(change.currentState)

        // If reconnected, fetch the latest messages
        if (change.currentState == ConnectionState.CONNECTED) {
            Logger.log(LogLevelEnum.INFO, chatManager.tag, "Socket reconnected successfully. Fetching latest messages...")
            chatManager.fetchAndAddLatestMessages()
            if(inHandover){
                // In handover, fetch the latest messages a second time after a delay
                CoroutineScope(chatManager.dispatcher).launch {
                    delay(2000) // Wait 2 seconds
                    chatManager.fetchAndAddLatestMessages()
                }
            }
            // Remove this listener after first successful reconnection
            chatManager.pusher.connection.unbind(ConnectionState.CONNECTED, this)
        }
    }

    override fun onError(
        message: String?,
        code: String?,
        e: Exception?
    ) {
        // Errors are only logged, so the listener stays bound and keeps waiting for CONNECTED.
        Logger.log(LogLevelEnum.ERROR, chatManager.tag, "Reconnection error: $message")
    }
}
