/*
 * Forwards straight to the view model's handleTyping with nothing added.
 */
package no.ixvora.chatsdk.chat.presentation.chat

internal fun handleTypingNextMessage(viewModel: ChatViewModel) {
    viewModel.handleTyping()
}
