/*
 * Restarts the chat after the Pusher connection drops. On a DISCONNECTED change, the listener
 * unbinds itself, then launches a coroutine in the view model's scope that waits 200 ms and calls
 * initializeChat. Other states are only logged, and errors are logged with no further action.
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

class ReInitialConnectionListener(private val viewModel: ChatViewModel) : ConnectionEventListener {
    override fun onConnectionStateChange(change: ConnectionStateChange) {
        Logger.log(LogLevelEnum.DEBUG, viewModel.tag,  "Pusher state ---: ${change.currentState.name}")
        when (change.currentState) {
            ConnectionState.DISCONNECTED -> {
                // Unbinding first means later disconnects do not start another restart through
                // this listener.
                viewModel.chatManager.pusher.connection.unbind(ConnectionState.DISCONNECTED, this)
                viewModel.viewModelScope.launch {
                    delay(200L)
                    viewModel.initializeChat()
                }
            }
            else -> {}
        }
    }
    override fun onError(message: String?, code: String?, e: Exception?) {
        Logger.log(LogLevelEnum.ERROR, viewModel.tag,  "Pusher connection error: $message, code: $code, exception: ${e?.message}")
    }
}
