/*
 * After settings reload, loads the language resources for the new code from the cached settings,
 * then emits a LanguageChanged event from a coroutine.
 */
package no.ixvora.chatsdk.chat

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import no.ixvora.chatsdk.chat.domain.cache.CacheSettings
import no.ixvora.chatsdk.chat.domain.cache.SettingsEventsFlow
import no.ixvora.chatsdk.chat.presentation.configurations.LanguageConfigs
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.SettingsResponse

internal class SettingsReloadedAction(
    private val cacheSettings: CacheSettings,
    private val languageCode: String,
    private val settingsEventsFlow: SettingsEventsFlow,
) : (SettingsResponse) -> Unit {
    override fun invoke(freshSettings: SettingsResponse) {
        // The fresh response is not used here. If the cache holds no settings, nothing is loaded
        // and no event is emitted.
        val settings = cacheSettings.settings ?: return
        LanguageConfigs.initLanguageResource(languageCode, settings.languagesConfigs)
        // GlobalScope lets this non-suspending callback emit; the coroutine is not tied to any
        // lifecycle.
        kotlinx.coroutines.GlobalScope.launch {
            emitLanguageChanged(settingsEventsFlow, languageCode)
        }
    }
}
