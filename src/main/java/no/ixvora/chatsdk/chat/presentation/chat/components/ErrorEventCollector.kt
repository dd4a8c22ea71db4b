/*
 * Collects error events from the chat view model and turns some of them into long toasts.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.flow.FlowCollector

import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.common.showToast
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel

internal class ErrorEventCollector(
    private val context: Context
) : FlowCollector<ChatViewModel.ErrorEvent> {
    override suspend fun emit(event: ChatViewModel.ErrorEvent) {
        // A failed message send and a server error each show their own string resource. Any other
        // event type falls to the else branch and shows nothing.
        when (event) {
            is ChatViewModel.ErrorEvent.MessageSendError -> {
                context.showToast(R.string.error_message_sent, Toast.LENGTH_LONG)
            }

            is ChatViewModel.ErrorEvent.ServerError -> {
                context.showToast(R.string.error_server, Toast.LENGTH_LONG)
            }

            else -> Unit
        }
    }
}
