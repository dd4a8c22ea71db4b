package no.ixvora.chatsdk.chat.presentation.chat

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.metrics.MetricKeys
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.domain.MessageChat

/**
 * Retry logic for POST errors. Once a second, the message list is checked:
 * while the temporary message is still there, we keep waiting; otherwise we
 * look for a message with matching content (isMine, same text). When found,
 * treat the POST as successful. If none is found within [maxAttempts] checks,
 * report the send error.
 */
internal suspend fun ChatViewModel.postMessageRetry(
    maxAttempts: Int,
    postError: Exception, deferred: CompletableDeferred<MessageChat>,
    temporaryMessageId: String, trimmedMessage: String
) {
    var echoFound: MessageChat? = null
    var secondsWaited = 0

    // Stops after maxAttempts checks or at the first match. If maxAttempts is zero or less, no
    // check runs and the error is reported at once. With 5, it waits at most about 5 seconds.
    while (secondsWaited < maxAttempts && echoFound == null) {
        // The wait comes before each check, so the list always gets at least one second to change
        // before it is read.
        delay(1000L)
        secondsWaited++
        val currentMessages = getListMessages()
        // The temporary message is still in the list — keep waiting
        if (currentMessages.any { it.id == temporaryMessageId }) continue
        // Look for a message matching our content from the user
        echoFound = getListMessages().find { msg ->
            msg.isMine && msg.message == trimmedMessage && msg.id != temporaryMessageId
        }
    }

    if (echoFound != null) {
        // Matching message found — treat the POST as successful
        Logger.log(LogLevelEnum.INFO, tag, "✅ Message reconciled despite POST error (id=${echoFound.id}, after ${secondsWaited}s) — treating as success")
        MetricsService.trackChatMessage("sent", "text", "user")
        updateUIState()
        // Completes with the server's copy, never the temporary message, so the caller receives
        // the echoed id.
        deferred.complete(echoFound)
    } else {
        // No matching message — report the send error
        pushEventSharedFlow.emit(ChatViewModel.PusherEvent.MessageSendError)
        _errorEventFlow.emit(ChatViewModel.ErrorEvent.MessageSendError)
        MetricsService.sendEvent(MetricKeys.CHAT_MESSAGE, labels = mapOf(
            "direction" to "sent",
            "status" to "failure",
            "error_message" to (postError.message ?: "Unknown error")
        ))
        updateUIState()
        // The original POST exception is passed on, so callers see the real cause.
        deferred.completeExceptionally(postError)
    }
}
