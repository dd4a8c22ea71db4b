package no.ixvora.chatsdk.chat.presentation.chat

/**
 * handleTypingDelay launches this when messages are still queued after one is shown.
 */
private fun handleTypingNextMessage(viewModel: ChatViewModel) {
    viewModel.handleTyping()
}
