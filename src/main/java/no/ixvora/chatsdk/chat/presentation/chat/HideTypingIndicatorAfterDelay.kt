package no.ixvora.chatsdk.chat.presentation.chat

import kotlinx.coroutines.delay

/**
 * Hides the typing indicator after the specified [timerDuration].
 */
internal suspend fun ChatViewModel.hideTypingIndicatorAfterDelay(timerDuration: Long) {
    // timerDuration is in milliseconds. Cancelling the calling job skips the hide.
    delay(timerDuration)
    hideTypingIndicatorViaEvent()
}
