/*
 * Shows a server error string as the conversation's ServerError state.
 */
package no.ixvora.chatsdk.chat.presentation.chat

internal fun ChatViewModel.serverErrorListener(): (String) -> Unit = { error ->
    chatMutableStateFlow.value = ConversationUiState.ServerError(error)
}
