/*
 * Sends typed chat text to the view model and skips empty strings.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel

private class PostMessageHandler(
    private val viewModel: ChatViewModel
) : (String) -> Unit {
    override fun invoke(message: String) {
        // Only a zero-length string is dropped, so a message made only of spaces, such as " ", is
        // still posted.
        if (message.isNotEmpty()) {
            viewModel.postMessage(message)
        }
    }
}
