/*
 * Sends a server error to both the Pusher event flow and the error event flow, then records a
 * failed sent-message metric tagged server_error. Both emits suspend, so the metric is only sent
 * after they return.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import no.ixvora.chatsdk.chat.core.metrics.MetricKeys
import no.ixvora.chatsdk.chat.core.metrics.MetricsService

/**
 * Reports a server-side rejection of a sent message.
 */
internal suspend fun ChatViewModel.reportServerError(message: String) {
    pushEventSharedFlow.emit(ChatViewModel.PusherEvent.ServerError(message))
    _errorEventFlow.emit(ChatViewModel.ErrorEvent.ServerError(message))
    MetricsService.sendEvent(MetricKeys.CHAT_MESSAGE, labels = mapOf(
        "direction" to "sent",
        "status" to "failure",
        "error_type" to "server_error",
        "error_message" to message
    ))
}
