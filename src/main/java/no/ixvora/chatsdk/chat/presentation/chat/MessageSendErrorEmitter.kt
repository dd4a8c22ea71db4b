/*
 * Emits MessageSendError on the view model's error event flow; emit must be called from a
 * coroutine.
 */
package no.ixvora.chatsdk.chat.presentation.chat

internal class MessageSendErrorEmitter(
    private val model: ChatViewModel,
) {
    suspend fun emit() {
        model._errorEventFlow.emit(ChatViewModel.ErrorEvent.MessageSendError)
    }
}
