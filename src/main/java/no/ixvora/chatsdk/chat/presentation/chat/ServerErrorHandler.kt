/*
 * Callback taking an error string that launches a coroutine in viewModelScope to emit it as a
 * ServerError event, so callers need not suspend.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal class ServerErrorHandler(
    private val model: ChatViewModel
) : (String) -> Unit {

    override fun invoke(it: String) {
        model.viewModelScope.launch {
            ServerErrorEmitter(model = model, error = it).emit()
        }
    }
}
