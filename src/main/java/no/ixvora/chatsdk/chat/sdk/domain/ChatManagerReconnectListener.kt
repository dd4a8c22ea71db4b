/*
 * Listens for the Pusher socket to reach CONNECTED after a reconnect, then resynchronises messages
 * through the owning ChatManager. Each state change is pushed to updatePusherState. On connection
 * the listener fetches the latest messages, adds a delayed second fetch only when constructed with
 * inHandover true, and removes itself from the connection.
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

internal class ChatManagerReconnectListener(
    private val chatManager: ChatManager,
    private val inHandover: Boolean,
) : ConnectionEventListener {
    override fun onConnectionStateChange(change: ConnectionStateChange) {
        chatManager.updatePusherState(change.currentState)
        if (change.currentState == ConnectionState.CONNECTED) {
            Logger.log(
                LogLevelEnum.INFO,
                chatManager.tag,
                "Socket reconnected successfully. Fetching latest messages..."
            )
            chatManager.fetchAndAddLatestMessages()

            // With inHandover false only the immediate fetch happens; true adds one extra fetch
            // two seconds later.
            if (inHandover) {
                // Retry after 2 seconds for handover
                CoroutineScope(chatManager.dispatcher).launch {
                    delay(2000)
                    chatManager.fetchAndAddLatestMessages()
                }
            }

            // Unbind after successful reconnection
            chatManager.pusher.connection.unbind(ConnectionState.CONNECTED, this)
        }
    }

    override fun onError(
        error: String?,
        code: String?,
        e: Exception?,
    ) {
        // Errors are only logged, and the listener stays bound.
        Logger.log(LogLevelEnum.ERROR, chatManager.tag, "Reconnection error: $error")
    }
}
