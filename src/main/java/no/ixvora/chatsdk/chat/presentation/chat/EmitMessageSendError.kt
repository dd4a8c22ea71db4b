/*
 * Sends a message-send error event into the view model's error flow.
 */
package no.ixvora.chatsdk.chat.presentation.chat

suspend fun ChatViewModel.emitMessageSendError() {
    _errorEventFlow.emit(ChatViewModel.ErrorEvent.MessageSendError)
}
