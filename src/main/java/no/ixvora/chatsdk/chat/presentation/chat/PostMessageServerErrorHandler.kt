/*
 * Acts as the server-error callback for posting a message: it logs the text and clears the sent
 * flag, then in a coroutine emits it as a pusher event and an error event and records a
 * failed-send metric.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.metrics.MetricKeys
import no.ixvora.chatsdk.chat.core.metrics.MetricsService

/**
 * Handles server error callbacks for post message operations.
 *
 */
internal class PostMessageServerErrorHandler(
    private val viewModel: ChatViewModel
) : (String) -> Unit {

    override fun invoke(errorMessage: String) {
        Logger.log(LogLevelEnum.ERROR, viewModel.tag, "Server error while sending message: $errorMessage")
        viewModel.isSentMessage.set(false)

        viewModel.viewModelScope.launch {
            // Each emit may suspend, so the metric is sent only after both events, in this order.
            viewModel.pushEventSharedFlow.emit(ChatViewModel.PusherEvent.ServerError(errorMessage))
            viewModel._errorEventFlow.emit(ChatViewModel.ErrorEvent.ServerError(errorMessage))
            MetricsService.sendEvent(
                MetricKeys.CHAT_MESSAGE,
                labels = mapOf(
                    "direction" to "sent",
                    "status" to "failure",
                    "error_type" to "server_error",
                    "error_message" to errorMessage,
                )
            )
        }

        // This runs without waiting for the launched coroutine.
        viewModel.updateUIState()
    }
}
