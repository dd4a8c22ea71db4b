/*
 * Holds the settings screen's UI state as a StateFlow and drives it from three user actions.
 * deleteLogs runs the delete use case through ChatActions and maps the returned outcome to a
 * state. startOver and cancelChat emit events into settingsCache and also set the state. From
 * construction, the ViewModel collects settingsCache's event stream with a SettingEventCollector
 * that is given this ViewModel, until viewModelScope is cancelled.
 */
package no.ixvora.chatsdk.chat.presentation.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import no.ixvora.chatsdk.chat.domain.DeleteLogUseCase
import no.ixvora.chatsdk.chat.domain.cache.SettingsEvents
import no.ixvora.chatsdk.chat.domain.cache.SettingsEventsFlow
import no.ixvora.chatsdk.chat.presentation.actions.ChatActions
import no.ixvora.chatsdk.chat.presentation.actions.DeleteChatOutcome

class SettingViewModel(
    private val useCase: DeleteLogUseCase,
    private val settingsCache: SettingsEventsFlow,
) : ViewModel() {

    /**
     * Starts at DefaultState; only this class writes it, and observers see it read-only through
     * settingsData.
     */
    private val settingsMutableStateFlow = MutableStateFlow<SettingsUiState>(SettingsUiState.DefaultState)
    val settingsData: StateFlow<SettingsUiState> = settingsMutableStateFlow

    init {
        viewModelScope.launch {
            // collect suspends this coroutine for as long as the stream stays open; viewModelScope
            // ends it when the ViewModel is cleared.
            settingsCache.events().collect(SettingEventCollector(this@SettingViewModel))
        }
    }

    fun deleteLogs() {
        viewModelScope.launch {
            // The when is exhaustive over the three outcomes; only ServerError passes on data, its
            // message.
            when (val outcome = ChatActions.deleteChatLog(useCase)) {
                is DeleteChatOutcome.Success ->
                    settingsMutableStateFlow.value = SettingsUiState.DeleteChatLogState
                is DeleteChatOutcome.ConnectionError ->
                    settingsMutableStateFlow.value = SettingsUiState.ErrorConnectionState
                is DeleteChatOutcome.ServerError ->
                    settingsMutableStateFlow.value = SettingsUiState.ServerErrorState(outcome.message)
            }
        }
    }

    fun startOver() {
        viewModelScope.launch {
            // The loading state is set before the emit, so observers see it even while emit
            // suspends.
            settingsMutableStateFlow.value = SettingsUiState.LoadingStartOverState
            settingsCache.emit(SettingsEvents.StartOver(null))
        }
    }

    fun cancelChat() {
        viewModelScope.launch {
            settingsCache.emit(SettingsEvents.CancelChat(null))
            // The complete state is set only after emit returns, the reverse of startOver's order.
            settingsMutableStateFlow.value = SettingsUiState.CompleteStartOverState

        }
    }
}
