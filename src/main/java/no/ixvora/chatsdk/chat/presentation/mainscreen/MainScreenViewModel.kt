/*
 * Drives the chat main screen's UI state. It starts as a loading state, asks the chat manager for
 * settings, then publishes either an error state or a conversation state that holds a language
 * code, a display name and a bot avatar URL. Construction triggers the first fetch and subscribes
 * to two streams. Start-over and cancel-chat settings events refetch with the event's language.
 * The session's current-bot flow patches the avatar, but only while a conversation state is shown.
 * The session is looked up through the overridden getKoin, which returns MyIsolatedKoinContext's
 * Koin.
 */
package no.ixvora.chatsdk.chat.presentation.mainscreen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.isolatedKoin
import no.ixvora.chatsdk.chat.getKoin
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.domain.cache.CacheSettings
import no.ixvora.chatsdk.chat.domain.cache.SettingsEvents
import no.ixvora.chatsdk.chat.domain.cache.SettingsEventsFlow
import no.ixvora.chatsdk.chat.presentation.configurations.LanguageConfigs
import no.ixvora.chatsdk.chat.presentation.statusbar.StatusBarViewModel
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager
import org.koin.core.Koin
import org.koin.core.component.KoinComponent

class MainScreenViewModel(
    private val cacheSettings: CacheSettings,
    private val settingsObserver: SettingsEventsFlow,
    var settingsCache: CacheSettings,
    private val chatManager: ChatManager,
   private val statusBarViewModel: StatusBarViewModel = MyIsolatedKoinContext.isolatedKoin().get<StatusBarViewModel>()) : ViewModel() ,
    KoinComponent{

    internal val tag = LoggerEnum(MainScreenViewModel::class.java.simpleName)

    /**
     * Only the settings error path and onSettingsDownloaded replace this value; the bot
     * subscription copies an existing conversation state.
     */
    val state =
        MutableStateFlow<MainScreenUIState>(MainScreenUIState.LoadingState)

    /**
     * getSettings completes asynchronously, so early bot emissions find a non-conversation state
     * and are skipped; onSettingsDownloaded compensates by reading session.currentBot directly.
     */
    init {
        getSettings(settingsCache.getLanguageCode())
        subscribeSettingsChanges()
        subscribeToBotChanges()
    }


    /**
     * Observe settings changes like
     * - Start Over, getSettings() for each
     * - Cancel Chat, getSettings() for each
     * - Language Change, only logged
     */
    private fun subscribeSettingsChanges(){
        viewModelScope.launch {
            // Start-over and cancel-chat events with a null language trigger no refetch.
            settingsObserver.events().collectLatest { event ->
                when(event){
                    is SettingsEvents.StartOver -> event.language?.let { getSettings(it) }
                    is SettingsEvents.CancelChat -> event.language?.let { getSettings(it) }
                    is SettingsEvents.LanguageChanged -> Logger.log(LogLevelEnum.VERBOSE,
                        "MainScreenViewModel", "mainScreenViewModel: LanguageChanged event received for ${event.language}")
                    else -> Unit
                }
            }
        }
    }
    
    /**
     * Observe current bot changes and update the chat header avatar
     * while a conversation is shown
     */
    private fun subscribeToBotChanges(){
        viewModelScope.launch {
            val session = getKoin().scopeRegistry.rootScope.get<Session>()
            session.currentBotFlow.collectLatest { bot ->
                Logger.log(tag, "🤖 Bot changed in MainScreenViewModel: ${bot?.name}, avatar: ${bot?.avatarURL}")
                Logger.log(tag, "🔍 Current UI state type: ${state.value::class.simpleName}")
                
                when (val currentState = state.value) {
                    is MainScreenUIState.ShowConversationState -> {
                        Logger.log(tag, "📝 Updating ShowConversationState with new bot data")
                        // copy keeps the language code and display name, so a bot change updates
                        // only the avatar; a null bot clears it.
                        state.value = currentState.copy(
                            botAvatarUrl = bot?.avatarURL
                        )
                        Logger.log(tag, "✅ Updated UI state with bot avatar: ${bot?.avatarURL}")
                    }
                    else -> {
                        Logger.log(tag, "⚠️ Not updating UI state because current state is not ShowConversationState")
                    }
                }
            }
        }
    }


    private fun getSettings(language: String){
        // The language is captured when the fetch starts, not re-read when the download completes.
        chatManager.getSettings().then {
            onSettingsDownloaded(language)
        }.catch_ {
            it.printStackTrace()
            // This replaces any current state, including an already shown conversation.
            state.value = MainScreenUIState.ErrorState
            Logger.log(tag, "Settings error: ${it.message}")
        }
    }

    private fun onSettingsDownloaded(langCode: String){
        Logger.log(tag, "Settings downloaded $langCode")
        
        // Check for maintenance alert
        val maintenanceAlert = LifecycleVars.settingsResponse?.maintenanceAlert
          // When the settings response has no maintenance alert, the banner is left as it was.
          maintenanceAlert?.let {
              // Only show alert if it's enabled AND not dismissed in current session
              if (it.alertEnabled == true && !LifecycleVars.maintenanceAlertDismissed) {
                  statusBarViewModel.showMaintenance()
              } else {
                  statusBarViewModel.hideMaintenance()
              }
          }

        // Colors and language resources come from the cache rather than from the download
        // callback; if the cache returns null, they stay uninitialized but the conversation state
        // is still published.
        val settings = cacheSettings.getSettings()
        settings?.let {
            ColorKindly.initColorResource(it.styleConfigs)
            LanguageConfigs.initLanguageResource(langCode,  it.languagesConfigs)
        }
        val session = getKoin().scopeRegistry.rootScope.get<Session>()
        val bot = session.currentBot // Get the latest bot data from session
        
        // Use bot name if available, otherwise fall back to "Chat"
        val displayName = bot?.name ?: "Chat"
        
        // Set initial state with the current bot avatar - the bot flow will update it when bot data changes
        state.value = MainScreenUIState.ShowConversationState(langCode, displayName, bot?.avatarURL)
    }
    /**
     * Overridden so that every getKoin() call in this class resolves from the isolated context.
     */
    override fun getKoin(): Koin {
        return MyIsolatedKoinContext.getKoin()
    }


    /**
     * Refetches using the currently cached language code; the state is not reset to loading first,
     * so the old state remains until the result arrives.
     */
    fun refreshSettings(){
        getSettings(settingsCache.getLanguageCode())
    }

}
