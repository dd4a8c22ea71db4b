/*
 * Switches the chat language in two chained stages: a network request, then, on success, a metric,
 * a cache update and a settings reload that refreshes language resources and notifies listeners. A
 * failure at either stage is only logged through catch_, so callers get no result or error back.
 */
package no.ixvora.chatsdk.chat

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.metrics.MetricKeys
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.domain.cache.CacheSettings
import no.ixvora.chatsdk.chat.domain.cache.SettingsEventsFlow
import no.ixvora.chatsdk.chat.presentation.configurations.LanguageConfigs
import no.ixvora.chatsdk.chat.sdk.data.api.NetworkCalls

fun switchLanguage(
    networkCalls: NetworkCalls,
    languageCode: String,
    cacheSettings: CacheSettings,
    sdk: ChatKindlySDK,
    settingsEventsFlow: SettingsEventsFlow
) {
    networkCalls.switchLanguage(languageCode).then {
        MetricsService.sendEvent(
            MetricKeys.LANGUAGE_CHANGED,
            labels = mapOf("to_language" to languageCode)
        )
        // The cache is updated before settings are reloaded, so a later reload failure leaves the
        // new language cached.
        cacheSettings.initLanguage(languageCode)
        Logger.log(LogLevelEnum.INFO, sdk.TAG, "language updated to: $languageCode")
        sdk.chatManager.getSettings().then {
            // If settings are still null after the reload, resources are not re-initialized and no
            // change event is emitted.
            cacheSettings.settings?.let { settings ->
                LanguageConfigs.initLanguageResource(languageCode, settings.languagesConfigs)
                // Notify listeners of the new language
                GlobalScope.launch {
                    // Runs in GlobalScope, so the emission is not cancelled with any caller's
                    // scope.
                    emitLanguageChanged(settingsEventsFlow, languageCode)
                }
            }
        }.catch_ {
            // Reached only when the reload fails; the server switch and the cache update have
            // already happened.
            Logger.log(LogLevelEnum.ERROR, sdk.TAG, "failed to reload settings after language change: ${it.message}")
        }
    }.catch_ {
        Logger.log(LogLevelEnum.ERROR, sdk.TAG, "failed to switch language: ${it.message}")
    }
}
