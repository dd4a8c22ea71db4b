/*
 * Watches the Pusher connection and, when the state becomes DISCONNECTED, unbinds itself from that
 * state and re-initializes the chat after 200 milliseconds; connection errors are only logged.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import androidx.lifecycle.viewModelScope
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger

class ReInitialConnectionEventListener(
    private val viewModel: ChatViewModel
) : ConnectionEventListener {

    override fun onConnectionStateChange(change: ConnectionStateChange) {
        Logger.log(LogLevelEnum.DEBUG, viewModel.tag, "Pusher state ---: ${change.currentState.name}")
        if (change.currentState == ConnectionState.DISCONNECTED) {
            // Unbinding first stops a later disconnect from reaching this listener and queuing
            // another initializeChat.
            viewModel.chatManager.pusher.connection.unbind(ConnectionState.DISCONNECTED, this)
            
            // Re-initialize the chat after a short delay
            viewModel.viewModelScope.launch {
                // The delay runs in the view model scope, so clearing the view model during it
                // cancels the re-initialization.
                delay(200)
                viewModel.initializeChat()
            }
        }
    }

    override fun onError(message: String?, code: String?, e: Exception?) {
        Logger.log(LogLevelEnum.ERROR, viewModel.tag,
            "Pusher connection error: $message, code: $code, exception: ${e?.message}")
    }
}
