/*
 * Delete-chat results: success, connection failure, or a server error carrying its message.
 */
package no.ixvora.chatsdk.chat.presentation.actions

internal sealed interface DeleteChatOutcome {
    object Success : DeleteChatOutcome
    object ConnectionError : DeleteChatOutcome
    data class ServerError(val message: String) : DeleteChatOutcome
}
