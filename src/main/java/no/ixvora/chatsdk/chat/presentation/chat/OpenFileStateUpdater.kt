/*
 * Given a file string, publishes a new MessagesState holding a copied list of the current messages
 * and an OpenFile action.
 */
package no.ixvora.chatsdk.chat.presentation.chat

internal class OpenFileStateUpdater(
    private val model: ChatViewModel,
) : (String) -> Unit {

    override fun invoke(it: String) {
        model.chatMutableStateFlow.value = ConversationUiState.MessagesState(
            model.listMessages.toList(), Action.OpenFile(it)
        )
    }
}
