/*
 * Asks the server to switch the chat language and passes the outcome to either the success action
 * or the failure action.
 */
package no.ixvora.chatsdk.chat

import no.ixvora.chatsdk.chat.domain.cache.CacheSettings
import no.ixvora.chatsdk.chat.domain.cache.SettingsEventsFlow
import no.ixvora.chatsdk.chat.sdk.data.api.NetworkCalls

internal fun applyLanguage(
    networkCalls: NetworkCalls,
    languageCode: String,
    cacheSettings: CacheSettings,
    sdk: ChatKindlySDK,
    settingsEventsFlow: SettingsEventsFlow,
) {
    // Returns at once; the cache update and settings reload happen later, and only if the switch
    // succeeds.
    networkCalls
        .switchLanguage(languageCode)
        .then(LanguageSwitchedAction(cacheSettings, languageCode, sdk, settingsEventsFlow))
        .catch_(LanguageSwitchFailedAction(sdk))
}
