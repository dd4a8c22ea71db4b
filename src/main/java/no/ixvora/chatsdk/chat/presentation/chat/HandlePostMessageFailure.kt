/*
 * Reports a failed message POST by emitting MessageSendError on both the pusher event flow and the
 * error event flow, then sending a chat-message metric labelled sent and failure.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import no.ixvora.chatsdk.chat.core.metrics.MetricKeys
import no.ixvora.chatsdk.chat.core.metrics.MetricsService

/**
 * Handles POST /message failure by emitting error events and tracking metrics.
 */
internal suspend fun handlePostMessageFailure(model: ChatViewModel, exception: Exception) {
    model.pushEventSharedFlow.emit(ChatViewModel.PusherEvent.MessageSendError)
    model._errorEventFlow.emit(ChatViewModel.ErrorEvent.MessageSendError)
    // A null exception message is labelled Unknown error.
    MetricsService.sendEvent(
        metric = MetricKeys.CHAT_MESSAGE,
        labels = mapOf(
            "direction" to "sent",
            "status" to "failure",
            "error_message" to (exception.message ?: "Unknown error")
        )
    )
}
