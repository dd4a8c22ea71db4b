/*
 * Wraps the given error string in ServerError and emits it on the view model's _errorEventFlow.
 */
package no.ixvora.chatsdk.chat.presentation.chat

internal suspend fun buttonClickServerError(viewModel: ChatViewModel, error: String) {
    viewModel._errorEventFlow.emit(ChatViewModel.ErrorEvent.ServerError(error))
}
