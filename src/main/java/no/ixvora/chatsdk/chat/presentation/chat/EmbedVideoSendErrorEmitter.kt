/*
 * Sends a MessageSendError event to the view model's error flow from a coroutine.
 */
package no.ixvora.chatsdk.chat.presentation.chat

internal class EmbedVideoSendErrorEmitter(
    private val model: ChatViewModel,
) {
    suspend fun emit() {
        model._errorEventFlow.emit(ChatViewModel.ErrorEvent.MessageSendError)
    }
}
