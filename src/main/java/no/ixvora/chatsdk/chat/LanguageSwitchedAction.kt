/*
 * Success callback for the language switch. It stores the new code in the settings cache and logs
 * it. It then reloads the settings and chains the reload outcome to its own success and failure
 * actions.
 */
package no.ixvora.chatsdk.chat

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.domain.cache.CacheSettings
import no.ixvora.chatsdk.chat.domain.cache.SettingsEventsFlow

internal class LanguageSwitchedAction(
    private val cacheSettings: CacheSettings,
    private val languageCode: String,
    private val sdk: ChatKindlySDK,
    private val settingsEventsFlow: SettingsEventsFlow,
) : (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        cacheSettings.initLanguage(languageCode)
        Logger.log(LogLevelEnum.INFO, sdk.TAG, "language updated to: $languageCode")
        // The reload is not awaited, so invoke returns before the reload completes.
        sdk.chatManager.getSettings()
            .then(SettingsReloadedAction(cacheSettings, languageCode, settingsEventsFlow))
            .catch_(SettingsReloadFailedAction(sdk))
    }
}
