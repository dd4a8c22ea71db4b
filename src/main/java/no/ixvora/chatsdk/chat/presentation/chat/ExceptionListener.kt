/*
 * Any reported exception switches the conversation to its connection error state.
 */
package no.ixvora.chatsdk.chat.presentation.chat

internal fun ChatViewModel.exceptionListener(): (Exception) -> Unit {
    return {
        chatMutableStateFlow.value = ConversationUiState.ErrorConnectionState
    }
}
