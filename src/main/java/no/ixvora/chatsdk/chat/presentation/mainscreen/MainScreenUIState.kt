/*
 * Models the main screen as conversation, loading or error, one at a time.
 */
package no.ixvora.chatsdk.chat.presentation.mainscreen

sealed class MainScreenUIState {

    /**
     * codeLanguage defaults to "en", but title must always be given.
     */
    data class ShowConversationState(
        val codeLanguage: String? = "en",
        val title: String?,
        val botAvatarUrl: String? = null
    ) : MainScreenUIState()

    object LoadingState : MainScreenUIState()

    object ErrorState : MainScreenUIState()
}
