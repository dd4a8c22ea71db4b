package no.ixvora.chatsdk.chat.presentation.chat

import kotlinx.coroutines.delay

/**
 * Waits delayMs, then has the view model's chatManager fetch and add the latest messages.
 */
private suspend fun fetchLatestMessagesDelayed(delayMs: Long, viewModel: ChatViewModel) {
    delay(delayMs)
    viewModel.chatManager.fetchAndAddLatestMessages()
}
