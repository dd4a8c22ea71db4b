/*
 * Wraps the given error string in a ServerError event and emits it on the view model's error flow.
 */
package no.ixvora.chatsdk.chat.presentation.chat

internal class ServerErrorEmitter(
    private val model: ChatViewModel,
    private val error: String,
) {
    suspend fun emit() {
        model._errorEventFlow.emit(ChatViewModel.ErrorEvent.ServerError(error))
    }
}
