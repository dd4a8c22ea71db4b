/*
 * After waiting delayMs, moves the first queued unread message into the chat list with its typing
 * flag cleared, refreshes the UI state and signals that the bot stopped typing. If more messages
 * remain queued, it starts handling the next one in a new coroutine.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.models.TypingEventManager

internal suspend fun ChatViewModel.handleTypingDelay(delayMs: Long) {
    delay(delayMs)
    Logger.log(tag, "Typing delay completed, processing message")

    if (listUnreadMessages.isNotEmpty()) {
        // Taking index 0 shows queued messages in the order they were queued.
        val messageToProcess = listUnreadMessages.removeAt(0)
        Logger.log(
            tag,
            "Processing message after typing delay: id=${messageToProcess.id}, buttons=${messageToProcess.buttons.size}",
        )
        addMessageToList(messageToProcess.copy(isTyping = false))
        updateUIState()

        Logger.log(tag, "Emitting bot stopped typing")
        TypingEventManager.emitBotStoppedTyping()

        if (listUnreadMessages.isNotEmpty()) {
            Logger.log(tag, "Processing next message in queue")
            // The next message is launched in viewModelScope rather than awaited, so this function
            // returns before that message's delay runs.
            viewModelScope.launch {
                handleNextUnreadMessage()
            }
        }
    } else {
        Logger.log(tag, "No messages left in queue after typing delay")
    }
}
