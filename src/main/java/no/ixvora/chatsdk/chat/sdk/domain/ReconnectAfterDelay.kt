/*
 * Reconnects the Pusher socket after a 300 ms pause, then waits for the next CONNECTED state. On
 * that state it fetches the latest messages twice, once immediately and once two seconds later.
 * Every state change is also passed to updatePusherState. The listener unbinds itself after the
 * first CONNECTED change, so each call handles exactly one reconnection.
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

internal suspend fun ChatManager.reconnectAfterDelay() {
    delay(300)
    connectToPusher()

    pusher.connection.bind(ConnectionState.CONNECTED, object : ConnectionEventListener {
        override fun onConnectionStateChange(change: ConnectionStateChange) {
            updatePusherState(change.currentState)
            if (change.currentState == ConnectionState.CONNECTED) {
                Logger.log(LogLevelEnum.INFO, tag, "Socket reconnected after handover reconnection. Fetching latest messages...")
                // Fetch once right away and once more after a delay
                fetchAndAddLatestMessages()
                // The second fetch runs in a new scope on the manager's dispatcher, so it is not
                // tied to this suspend call and can outlive it.
                CoroutineScope(dispatcher).launch {
                    delay(2000)
                    fetchAndAddLatestMessages()
                }
                pusher.connection.unbind(ConnectionState.CONNECTED, this)
            }
        }

        override fun onError(message: String, code: String, e: Exception) {
            Logger.log(LogLevelEnum.ERROR, tag, "Handover reconnection error: $message")
        }
    })
}
