/*
 * Reconnects the Pusher socket after a short pause and refreshes messages once the link is back. A
 * one-off CONNECTED listener is bound after connectToPusher is called. On connection it updates
 * the manager's stored state, fetches the latest messages and schedules a second fetch two seconds
 * later. It then unbinds itself so later reconnects do not repeat this work.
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

/**
 * Handles the handover-specific reconnection delay logic.
 */
internal suspend fun ChatManager.connectPusherAfterDelay() {
    delay(300)
    connectToPusher()

    // The listener is registered only for CONNECTED events, so other state changes do not reach
    // it.
    pusher.connection.bind(
        ConnectionState.CONNECTED,
        object : ConnectionEventListener {
            override fun onConnectionStateChange(change: ConnectionStateChange) {
                updatePusherState(change.currentState)
                if (change.currentState == ConnectionState.CONNECTED) {
                    Logger.log(
                        LogLevelEnum.INFO,
                        tag,
                        "Socket reconnected after handover reconnection. Fetching latest messages..."
                    )
                    fetchAndAddLatestMessages()

                    // Retry after 2 seconds for handover
                    CoroutineScope(dispatcher).launch {
                        // The second fetch runs in a new scope on the manager's dispatcher,
                        // outside the caller's coroutine, so cancelling the caller does not cancel
                        // it.
                        delay(2000)
                        fetchAndAddLatestMessages()
                    }

                    // Unbind once connected
                    pusher.connection.unbind(ConnectionState.CONNECTED, this)
                }
            }

            override fun onError(
                error: String?,
                code: String?,
                e: Exception?,
            ) {
                Logger.log(
                    LogLevelEnum.ERROR,
                    tag,
                    "Handover reconnection error: $error"
                )
            }
        }
    )
}
