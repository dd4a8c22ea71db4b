package no.ixvora.chatsdk.chat.presentation.chat

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.models.TypingEventManager

/**
 * Waits for the typing delay, then processes the next queued message
 */
internal suspend fun ChatViewModel.handleTypingDelay(duration: Long) {
    // Suspends for the given milliseconds first; if the scope is cancelled during the wait,
    // nothing below runs and the message stays in the queue.
    delay(duration)
    Logger.log(tag, "Typing delay completed, processing message")
    if (listUnreadMessages.isNotEmpty()) {
        // Show message and stop typing at the same moment for smooth transition
        val messageToProcess = listUnreadMessages.removeFirst()
        
        Logger.log(tag, "Processing message after typing delay: id=${messageToProcess.id}, buttons=${messageToProcess.buttons.size}")
        
        // Add message and stop typing simultaneously for seamless transition
        addMessageToList(messageToProcess.copy(typing = false))
        updateUIState() // Update UI state when message list changes
        Logger.log(tag, "Emitting bot stopped typing")
        TypingEventManager.emitBotStoppedTyping()
        
        // Process additional messages in queue
        if (listUnreadMessages.isNotEmpty()) {
            Logger.log(tag, "Processing next message in queue")
            // Runs in its own coroutine so this call returns without waiting for the rest of the
            // queue.
            viewModelScope.launch {
                handleTypingNextMessage(this@handleTypingDelay)
            }
        }
    } else {
        Logger.log(tag, "No messages left in queue after typing delay")
    }
}
