/*
 * Forwards each run call to the view model's handleTyping, adding no logic of its own.
 */
package no.ixvora.chatsdk.chat.presentation.chat

internal class TypingHandler(
    private val model: ChatViewModel,
) {
    fun run() {
        model.handleTyping()
    }
}
