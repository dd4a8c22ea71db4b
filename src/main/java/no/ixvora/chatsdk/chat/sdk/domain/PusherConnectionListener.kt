/*
 * Tracks Pusher connection state changes for a ChatManager. Every change is logged and passed to
 * updatePusherState. Four of the states are also recorded as socket-status metrics. On CONNECTED
 * it clears isConnectingInProgress, moves the session stage, subscribes to the chat channel for
 * seven event names with messageCallback, and then unbinds itself. Disconnect states and errors
 * only clear the in-progress flag.
 */
package no.ixvora.chatsdk.chat.sdk.domain

import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.metrics.MetricKeys
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.sdk.data.store.entity.MessageDataSDK

/**
 * messageCallback is never called here; it is only handed to manager.subscribe for the channel
 * events.
 */
class PusherConnectionListener(
    private val manager: ChatManager,
    private val messageCallback: (MessageDataSDK) -> Unit
) : ConnectionEventListener {
    
    override fun onConnectionStateChange(change: ConnectionStateChange) {
        Logger.log(LogLevelEnum.DEBUG, manager.tag, "Pusher connection state changed to: ${change.currentState.name}")
        
        // Update the connection state
        manager.updatePusherState(change.currentState)
        
        // Track connection state in metrics
        when (change.currentState) {
            // Only these four states produce a metric; any other, such as RECONNECTING, falls into
            // the empty else branch.
            ConnectionState.CONNECTED -> {
                MetricsService.trackSocketStatus("connected")
            }
            ConnectionState.DISCONNECTED -> {
                MetricsService.trackSocketStatus("disconnected")
            }
            ConnectionState.CONNECTING -> {
                MetricsService.trackSocketStatus("connecting")
            }
            ConnectionState.DISCONNECTING -> {
                MetricsService.trackSocketStatus("disconnecting")
            }
            else -> {
                // Other states like RECONNECTING, etc.
            }
        }
        
        // Handle specific connection events
        if (change.currentState == ConnectionState.CONNECTED) {
            // Reset connection in progress flag when connected
            manager.isConnectingInProgress.set(false)
            
            // The stage is set and the subscription made only on CONNECTED. The listener then
            // unbinds itself from CONNECTED, so later transitions to that state no longer reach it
            // and cannot subscribe a second time through it.
            manager.session.stage = Stage.CONNECTED_TO_PUSHER
            
            // Subscribe to the channel with all event types
            manager.subscribe("private-chatbubble-", 
                arrayOf("message", "message-attachments-updated", "agent_started_typing", 
                         "agent_stopped_typing", "bot_started_typing", "bot_stopped_typing", 
                         "takeover"),
                messageCallback)
            
            // Remove this listener after successful connection
            manager.pusher.connection.unbind(ConnectionState.CONNECTED, this)
        } else if (change.currentState == ConnectionState.DISCONNECTED || 
                  change.currentState == ConnectionState.DISCONNECTING) {
            // Reset connection in progress flag when disconnected or disconnecting
            manager.isConnectingInProgress.set(false)
        }
    }
    
    /**
     * Errors send the socket metric directly with status "error", using "unknown" and "Unknown
     * error" when code or message is null. The in-progress flag is cleared, but the session stage
     * is left unchanged.
     */
    override fun onError(error: String?, code: String?, e: Exception?) {
        Logger.log(LogLevelEnum.ERROR, manager.tag, "Pusher connection error: $error, code: $code, exception: ${e?.message}")
        
        // Track error in metrics
        MetricsService.sendEvent(MetricKeys.SOCKET_STATUS_CHANGED, labels = mapOf("status" to "error", "error_code" to (code ?: "unknown"), "error_message" to (error ?: "Unknown error")))
        
        // Reset connection in progress flag on error
        manager.isConnectingInProgress.set(false)
    }
}
