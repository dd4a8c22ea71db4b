/*
 * Lists the states a conversation screen can be in: loading, connection error, failed send,
 * closing, file upload, a server error with its text, and a loaded message list with an optional
 * action.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import no.ixvora.chatsdk.chat.domain.MessageChat

sealed class ConversationUiState {
    object LoadingState : ConversationUiState()
    object ErrorConnectionState : ConversationUiState()
    object MessageSentErrorState : ConversationUiState()
    object ClosingState : ConversationUiState()
    object UploadFileState : ConversationUiState()
    data class MessagesState(val messageListType: List<MessageChat>, val action: Action? = null) :
        ConversationUiState() {

        // Equal at most to the very same instance, so a new state is never treated as unchanged
        override fun equals(other: Any?): Boolean {
            // Cheap early exit: the hash is identity-based, so different objects rarely pass; a
            // null other is compared against zero.
            if (hashCode() != (other?.hashCode() ?: 0)) return false
            if (this !== other) return false
            return true
        }

        /**
         * Uses Any's identity hash instead of the data class's content hash, so two states holding
         * equal lists still hash differently.
         */
        override fun hashCode(): Int = super.hashCode()
    }

    data class ServerError(val errorString: String) :
        ConversationUiState()
}
