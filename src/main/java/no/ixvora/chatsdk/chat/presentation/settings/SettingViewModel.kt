/*
 * Drives the chat settings screen's three actions and reports their outcome through a single
 * observable UI state. Deleting logs first emits a delete-chat UI event tagged with the current
 * session's chat id, then runs the deletion use case in the view model scope and maps its result
 * to a state. Start-over and cancel each push an event into the shared settings events flow and
 * then publish the same completion state. Koin lookups go through an isolated context instead of
 * the global one.
 */
package no.ixvora.chatsdk.chat.presentation.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import no.ixvora.chatsdk.chat.ExceptionLogger
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.domain.DeleteLogUseCase
import no.ixvora.chatsdk.chat.domain.cache.SettingsEvents
import no.ixvora.chatsdk.chat.domain.cache.SettingsEventsFlow
import no.ixvora.chatsdk.chat.models.KindlyEventManager
import no.ixvora.chatsdk.chat.models.KindlyEventUIAction
import no.ixvora.chatsdk.chat.models.KindlyUIActionType
import no.ixvora.chatsdk.chat.sdk.data.core.Session

import org.koin.core.Koin
import org.koin.core.component.KoinComponent

class SettingViewModel(private val useCase: DeleteLogUseCase, private val settingsCache: SettingsEventsFlow) : ViewModel(), KoinComponent {
    /**
     * Routes every KoinComponent lookup made by this class to the isolated context.
     */
    override fun getKoin(): Koin = MyIsolatedKoinContext.koin

    /**
     * Starts in DefaultState and is written only by the actions below; settingsData exposes it
     * read-only.
     */
    private val settingsMutableStateFlow: MutableStateFlow<SettingsUiState> = MutableStateFlow(SettingsUiState.DefaultState)
    val settingsData: StateFlow<SettingsUiState> = settingsMutableStateFlow


    /**
     * The event is emitted synchronously before deletion starts, and a failure while emitting it
     * is caught, so the deletion still runs.
     */
    fun deleteLogs() {
        // Resolve the current session from the root Koin scope for the event
        try {
            // The Session is resolved again on every call, so the event carries the chat id in
            // effect at that moment.
            val rootScope = MyIsolatedKoinContext.koin.scopeRegistry.rootScope
            val freshSession = rootScope.get<Session>()
            
            // A null chatId becomes an empty string in both chatId and sessionId; the timestamp is
            // in seconds as a Double, e.g. 1500 ms gives 1.5.
            val event = KindlyEventUIAction(
                type = KindlyUIActionType.DELETE_CHAT,
                source = "user",
                chatId = freshSession.chatId ?: "",
                value = mapOf(
                    "timestamp" to System.currentTimeMillis() / 1000.0,
                    "sessionId" to (freshSession.chatId ?: ""),
                    "reason" to "user_requested"
                )
            )
            Logger.log(LogLevelEnum.VERBOSE,"SettingViewModel","\uD83C\uDFAF About to emit delete chat UI event")
            KindlyEventManager.emitUI(event)
            Logger.log(LogLevelEnum.VERBOSE,"SettingViewModel","\uD83C\uDFAF Delete chat UI event emitted successfully")
        } catch (e: Exception) {
            // Logged at VERBOSE and not rethrown.
            ExceptionLogger.logException(
                e,
                StringBuilder("\uD83C\uDFAF ERROR in delete chat UI event emission: "),
                Logger,
                LogLevelEnum.VERBOSE,
                "SettingViewModel"
            )
        }
        
        viewModelScope.launch {
            // Success, connection failure and server error each map to their own state; only the
            // server error state carries the error value.
            useCase.launch().fold(onSuccess = {
                settingsMutableStateFlow.value = SettingsUiState.DeleteChatLogState
            },
                onFailure = {
                    settingsMutableStateFlow.value = SettingsUiState.ErrorConnectionState
                },
                onServerError = {
                    settingsMutableStateFlow.value = SettingsUiState.ServerErrorState(it)
                })
        }
    }

    fun startOver() {
        viewModelScope.launch {
            // The state is set only after emit returns, so observers of the events flow see the
            // event before the screen sees completion.
            settingsCache.emit(SettingsEvents.StartOver(null))
            settingsMutableStateFlow.value = SettingsUiState.CompleteStartOverState
        }
    }

    fun cancelChat() {
        viewModelScope.launch {
            // Cancel reports the same CompleteStartOverState as startOver, so the UI cannot tell
            // the two apart.
            settingsCache.emit(SettingsEvents.CancelChat(null))
            settingsMutableStateFlow.value = SettingsUiState.CompleteStartOverState
        }
    }

}
