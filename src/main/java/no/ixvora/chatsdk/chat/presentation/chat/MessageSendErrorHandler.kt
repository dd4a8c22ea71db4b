/*
 * Turns a plain exception callback into a MessageSendError event by launching the suspending
 * emitter in viewModelScope; the exception itself is not passed on.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal class MessageSendErrorHandler(
    private val model: ChatViewModel,
) : (Exception) -> Unit {

    override fun invoke(it: Exception) {
        model.viewModelScope.launch {
            MessageSendErrorEmitter(model = model).emit()
        }
    }
}
