package no.ixvora.chatsdk.chat.sdk.domain

import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger

/**
 * Pauses 300 ms, reconnects, then binds a one-shot listener that refetches messages on CONNECTED.
 */
suspend fun reconnectPusher(chatManager: ChatManager) {

    delay(300) // wait for 300 milliseconds
    chatManager.connectToPusher() // reconnect to pusher

    // Create a ConnectionEventListener to listen for reconnection
    val reconnectListener = object : ConnectionEventListener {
        override fun onConnectionStateChange(change: ConnectionStateChange) {
            chatManager.updatePusherState(change.currentState)

            // If reconnected, fetch the latest messages
            if (change.currentState == ConnectionState.CONNECTED) {
                Logger.log(LogLevelEnum.INFO, chatManager.tag, "Socket reconnected after handover reconnection. Fetching latest messages...")
                chatManager.fetchAndAddLatestMessages()
                // Fetch the latest messages a second time after a delay
                CoroutineScope(chatManager.dispatcher).launch {
                    delay(2000) // Wait 2 seconds
                    chatManager.fetchAndAddLatestMessages()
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
            // Only logs; no retry is made from here.
            Logger.log(LogLevelEnum.ERROR, chatManager.tag, "Handover reconnection error: $message")
        }
    }

    // Bind the listener to detect reconnection
    chatManager.pusher.connection.bind(ConnectionState.CONNECTED, reconnectListener)
}
