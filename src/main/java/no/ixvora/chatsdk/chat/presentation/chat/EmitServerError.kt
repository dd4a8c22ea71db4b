/*
 * Sends a server error event carrying the given text into the view model's error flow.
 */
package no.ixvora.chatsdk.chat.presentation.chat

suspend fun ChatViewModel.emitServerError(serverError: String) {
    _errorEventFlow.emit(ChatViewModel.ErrorEvent.ServerError(serverError))
}
