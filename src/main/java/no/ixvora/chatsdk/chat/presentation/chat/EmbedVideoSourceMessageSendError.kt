/*
 * Emits the MessageSendError event on the view model's _errorEventFlow from a suspending caller.
 */
package no.ixvora.chatsdk.chat.presentation.chat

private suspend fun embedVideoSourceMessageSendError(viewModel: ChatViewModel) {
    viewModel._errorEventFlow.emit(ChatViewModel.ErrorEvent.MessageSendError)
}
