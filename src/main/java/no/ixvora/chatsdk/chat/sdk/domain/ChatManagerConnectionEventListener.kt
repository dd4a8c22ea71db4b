/*
 * Tracks a chat manager's Pusher connection. Each state change is logged, passed to the manager
 * through updatePusherState, and reported as a socket-status metric. On CONNECTED it sets the
 * session stage, subscribes to the chat bubble channel prefix with a fixed event list sent to
 * messageCallback, and then unbinds itself from CONNECTED. Errors are logged and reported as an
 * "error" socket status. CONNECTED, DISCONNECTED, DISCONNECTING and errors all clear the manager's
 * connecting-in-progress flag, while CONNECTING leaves it unchanged.
 */
package no.ixvora.chatsdk.chat.sdk.domain

import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionStateChange

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.metrics.MetricKeys
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.sdk.data.store.entity.MessageDataSDK

internal class ChatManagerConnectionEventListener(
    private val chatManager: ChatManager,
    private val messageCallback: (message: MessageDataSDK) -> Unit
) :
    ConnectionEventListener {
    override fun onConnectionStateChange(change: ConnectionStateChange) {
        Logger.log(
            LogLevelEnum.DEBUG, 
            chatManager.tag, 
            "Pusher connection state changed to: ${change.currentState.name}"
        )
        // Runs for every state, including those the when below ignores, so the manager sees each
        // transition even when no metric is sent.
        chatManager.updatePusherState(change.currentState)

        // Emit corresponding event based on connection state
        when (change.currentState) {
            com.pusher.client.connection.ConnectionState.CONNECTED -> {
                MetricsService.trackSocketStatus("connected")
            }
            com.pusher.client.connection.ConnectionState.DISCONNECTED -> {
                MetricsService.trackSocketStatus("disconnected")
            }
            com.pusher.client.connection.ConnectionState.CONNECTING -> {
                MetricsService.trackSocketStatus("connecting")
            }
            com.pusher.client.connection.ConnectionState.DISCONNECTING -> {
                MetricsService.trackSocketStatus("disconnecting")
            }
            else -> {
                // Do nothing
            }
        }

        // the moment we are connected, subscribe to the Pusher channel ONCE, then unbind this listener
        if (change.currentState == com.pusher.client.connection.ConnectionState.CONNECTED) {
            // The flag is cleared on success here, on disconnect below and in onError, so it stays
            // true only while an attempt is pending.
            chatManager.isConnectingInProgress.set(false)
            chatManager.session.stage = Stage.CONNECTED_TO_PUSHER
            val events = arrayOf(
                "message",
                "message-attachments-updated",
                "agent_started_typing",
                "agent_stopped_typing",
                "bot_started_typing",
                "bot_stopped_typing",
                "takeover"
            )
            
            // Each of the seven event names is bound under the "private-chatbubble-" prefix, and
            // matching messages all go to messageCallback.
            chatManager.subscribe(
                "private-chatbubble-",
                events,
                messageCallback
            )
            // Unbinding after subscribing keeps a later CONNECTED from running subscribe again
            // through this listener instance.
            chatManager.pusher.connection.unbind(
                com.pusher.client.connection.ConnectionState.CONNECTED,
                this
            )
        } else if (change.currentState == com.pusher.client.connection.ConnectionState.DISCONNECTED || change.currentState == com.pusher.client.connection.ConnectionState.DISCONNECTING) {
            chatManager.isConnectingInProgress.set(false)
        }
    }

    /**
     * The metric labels replace a null code with "unknown" and a null message with "Unknown
     * error", and e may be null.
     */
    override fun onError(message: String?, code: String?, e: Exception?) {
        Logger.log(
            LogLevelEnum.ERROR, 
            chatManager.tag, 
            "Pusher connection error: $message, code: $code, exception: ${e?.message}"
        )

        // Emit error event
        MetricsService.sendEvent(
            metric = MetricKeys.SOCKET_STATUS_CHANGED,
            labels = mapOf(
                "status" to "error",
                "error_code" to (code ?: "unknown"),
                "error_message" to (message ?: "Unknown error")
            )
        )

        // An error ends the current attempt, so the flag is cleared after the metric is sent.
        chatManager.isConnectingInProgress.set(false)
    }
}
