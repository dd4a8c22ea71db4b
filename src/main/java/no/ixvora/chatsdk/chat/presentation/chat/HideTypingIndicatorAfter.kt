/*
 * Waits timerDuration milliseconds, then hides the typing indicator through an event.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import kotlinx.coroutines.delay

internal suspend fun ChatViewModel.hideTypingIndicatorAfter(timerDuration: Long) {
    delay(timerDuration)
    hideTypingIndicatorViaEvent()
}
