/*
 * Closed set of settings screen states: ServerErrorState alone carries data, its error text, while
 * every other state is a singleton object.
 */
package no.ixvora.chatsdk.chat.presentation.settings

sealed class SettingsUiState {
    object DefaultState : SettingsUiState()
    object CompleteStartOverState : SettingsUiState()
    data class ServerErrorState(val errorString: String) : SettingsUiState()
    object ErrorConnectionState : SettingsUiState()
    object DeleteChatLogState : SettingsUiState()
}
