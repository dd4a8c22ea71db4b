/*
 * Acts as the failure callback for posting a message: it logs the exception, clears the sent flag
 * and passes the exception to handlePostMessageFailure in a coroutine.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger

/**
 * Handles failure callbacks for post message operations.
 *
 */
internal class PostMessageFailureHandler(
    private val viewModel: ChatViewModel
) : (Exception) -> Unit {

    override fun invoke(e: Exception) {
        Logger.log(LogLevelEnum.ERROR, viewModel.tag, "Failed to send message: ${e.message}")
        viewModel.isSentMessage.set(false)
        
        viewModel.viewModelScope.launch {
            handlePostMessageFailure(viewModel, e)
        }
        
        // This runs without waiting for the launched coroutine, so handlePostMessageFailure may
        // still be running when the UI state is refreshed.
        viewModel.updateUIState()
    }
}
