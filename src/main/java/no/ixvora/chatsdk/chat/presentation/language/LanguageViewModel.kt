/*
 * Lets the user pick a chat language and applies the change across the SDK. The init block
 * publishes the active languages from cached settings through stateFlow. setLanguage first emits a
 * CHANGE_LANGUAGE UI action, then asks the server to switch language. After that it caches the new
 * code, reloads settings, rebuilds the LanguageConfigs strings and emits
 * SettingsEvents.LanguageChanged so that UI components can redraw.
 */
package no.ixvora.chatsdk.chat.presentation.language

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.domain.cache.CacheSettings
import no.ixvora.chatsdk.chat.domain.cache.SettingsEvents
import no.ixvora.chatsdk.chat.domain.cache.SettingsEventsFlow
import no.ixvora.chatsdk.chat.models.KindlyEventManager
import no.ixvora.chatsdk.chat.models.KindlyEventUIAction
import no.ixvora.chatsdk.chat.models.KindlyUIActionType
import no.ixvora.chatsdk.chat.presentation.configurations.ItemLanguage
import no.ixvora.chatsdk.chat.presentation.configurations.LanguageConfigs
import no.ixvora.chatsdk.chat.sdk.data.api.NetworkCalls
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager
import org.koin.core.Koin
import org.koin.core.component.KoinComponent

class LanguageViewModel(
    private val cacheSettings: CacheSettings,
    private val settingsEventsFlow: SettingsEventsFlow
) : ViewModel(), KoinComponent {
    /**
     * Starts as DefaultState, but init replaces it straight away, so collectors normally see
     * LanguagesCompleted first.
     */
    private val _stateFlow = MutableStateFlow<LanguageUIState>(LanguageUIState.DefaultState)
    val stateFlow = _stateFlow

    init {
        // Only entries whose active is exactly true pass the filter, so a null active counts as
        // inactive; if the cached settings are missing, the state carries a null list instead of
        // an empty one.
        _stateFlow.value = LanguageUIState.LanguagesCompleted(
            cacheSettings.getSettings()?.settings?.languages?.filter { lang -> lang.active == true }
        )
    }

    /**
     * Makes every KoinComponent lookup in this class resolve against the isolated SDK container
     * rather than a global one.
     */
    override fun getKoin(): Koin = MyIsolatedKoinContext.koin

    /**
     * Reads the cache on each access, so it reflects initLanguage calls made after construction.
     */
    val currentLanguageCode: String? get() = cacheSettings.getLanguageCode()

    fun setLanguage(code: String?) {
        // A null code does nothing at all: no UI action, no network call.
        if (code != null) {
            try {
                val session: Session = MyIsolatedKoinContext.koin.get()
                // With no cached code, the previous language is reported as "en"; its name comes
                // from the settings lookup or falls back to "English".
                val currentLanguageCode = currentLanguageCode ?: "en"
                val freshSettings = cacheSettings.getSettings()
                // An unknown code leaves selectedLanguage null, so languageName becomes the raw
                // code, for example "xx".
                val selectedLanguage = freshSettings?.settings?.languages?.firstOrNull { it.code == code }
                val previousLanguage = freshSettings?.settings?.languages?.firstOrNull { it.code == currentLanguageCode }
                // The timestamp is in seconds as a Double, so 1,700,000,000,500 ms becomes
                // 1,700,000,000.5.
                val startData = KindlyEventUIAction(
                    type = KindlyUIActionType.CHANGE_LANGUAGE,
                    source = "user",
                    chatId = session.chatId ?: "",
                    value = mapOf("timestamp" to System.currentTimeMillis() / 1000.0),
                    languageCode = code,
                    languageName = selectedLanguage?.name ?: code,
                    previousLanguageCode = currentLanguageCode,
                    previousLanguageName = previousLanguage?.name ?: "English"
                )
                Logger.log(LogLevelEnum.VERBOSE, "LanguageViewModel", "about to emit change language UI event")
                KindlyEventManager.emitUI(startData)
                Logger.log(LogLevelEnum.VERBOSE, "LanguageViewModel", "change language UI event emitted successfully")
            } catch (e: Exception) {
                // A failure here is only logged, so the network switch below still runs.
                Logger.log(LogLevelEnum.ERROR, "LanguageViewModel", "error in change language UI event emission: ${e.message}")
            }

            // The work is tied to the ViewModel scope and is cancelled if the ViewModel is cleared
            // mid-switch.
            viewModelScope.launch {
                // When the server switch fails, only the outer catch_ runs, so the cached code,
                // the strings and the UI all stay on the old language.
                MyIsolatedKoinContext.koin.get<NetworkCalls>().switchLanguage(code)
                    .then {
                        // The new code is cached before settings are reloaded, so that later reads
                        // of currentLanguageCode already return it.
                        cacheSettings.initLanguage(code)
                        Logger.log(LogLevelEnum.VERBOSE, "LanguageViewModel", "language switched successfully to: $code, now reloading settings with fresh data...")

                        // FORCE REFRESH SETTINGS AFTER LANGUAGE SWITCH
                        MyIsolatedKoinContext.koin.get<ChatManager>().getSettings()
                            .then { freshSettings ->
                                Logger.log(LogLevelEnum.VERBOSE, "LanguageViewModel", "fresh settings loaded after language switch")
                                // Re-initialize LanguageConfigs with the settings now in the cache
                                try {
                                    // This reads the cache again rather than using the callback's
                                    // freshSettings value; if the cache is empty, the strings are
                                    // not rebuilt and no LanguageChanged event is sent.
                                    cacheSettings.getSettings()?.let { freshSettingsData ->
                                        Logger.log(LogLevelEnum.VERBOSE, "LanguageViewModel", "about to re-init LanguageConfigs with fresh settings for code=$code")

                                        // Must run before the event is emitted, so that listeners
                                        // reading LanguageConfigs get the new strings.
                                        LanguageConfigs.initLanguageResource(code, freshSettingsData.languagesConfigs)
                                        Logger.log(LogLevelEnum.VERBOSE, "LanguageViewModel", "LanguageConfigs re-initialized with fresh settings")

                                        // Log some sample values from the updated LanguageConfigs
                                        val chatSettings = LanguageConfigs.getLanguage(ItemLanguage.ChatSettings)
                                        // These lookups exist only for the log line below and do
                                        // not affect state.
                                        val cancelBtn = LanguageConfigs.getLanguage(ItemLanguage.CancelChatButton)
                                        Logger.log(LogLevelEnum.VERBOSE, "LanguageViewModel", "after fresh settings re-init - ChatSettings: '$chatSettings', CancelChatButton: '$cancelBtn'")

                                        // Now that LanguageConfigs is updated,
                                        // emit the language changed event for UI components to refresh
                                        try {
                                            Logger.log(LogLevelEnum.VERBOSE, "LanguageViewModel", "about to emit SettingsEvents.LanguageChanged($code)")
                                            // emit suspends, so it runs in its own coroutine; an
                                            // exception thrown by emit arises inside that
                                            // coroutine, not within the surrounding try.
                                            viewModelScope.launch {
                                                settingsEventsFlow.emit(SettingsEvents.LanguageChanged(code))
                                                Logger.log(LogLevelEnum.VERBOSE, "LanguageViewModel", "successfully emitted SettingsEvents.LanguageChanged($code)")
                                            }
                                        } catch (e: Exception) {
                                            Logger.log(LogLevelEnum.ERROR, "LanguageViewModel", "failed to emit LanguageChanged event: ${e.message}")
                                        }
                                    }
                                } catch (e: Exception) {
                                    Logger.log(LogLevelEnum.ERROR, "LanguageViewModel", "failed to re-init LanguageConfigs with fresh settings: ${e.message}")
                                }
                            }
                            .catch_ { settingsError ->
                                Logger.log(LogLevelEnum.ERROR, "LanguageViewModel", "failed to reload settings after language switch: ${settingsError.message}")
                                // FALLBACK: Initialize with cached data and emit event
                                try {
                                    // If reloading settings fails, the strings are rebuilt from
                                    // whatever settings are already cached, and the event is still
                                    // emitted so the UI refreshes.
                                    cacheSettings.getSettings()?.let { cachedData ->
                                        LanguageConfigs.initLanguageResource(code, cachedData.languagesConfigs)
                                        // Emit event even in fallback case
                                        viewModelScope.launch {
                                            settingsEventsFlow.emit(SettingsEvents.LanguageChanged(code))
                                        }
                                    }
                                } catch (ex: Exception) {
                                    // When both the reload and the fallback fail, the switch is
                                    // left half applied: the code is cached, but the strings stay
                                    // as they were.
                                    Logger.log(LogLevelEnum.ERROR, "LanguageViewModel", "fallback re-init also failed: ${ex.message}")
                                }
                            }
                    }
                    .catch_ { error ->
                        Logger.log(LogLevelEnum.ERROR, "LanguageViewModel", "failed to switch language: ${error.message}")
                    }
            }
        }
    }
}
