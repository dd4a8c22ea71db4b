/*
 * Applies a successful settings response. It records the bot id and the SETTINGS_LOADED stage on
 * the manager's session, keeps the raw response in LifecycleVars, fills the settings cache,
 * reports success metrics and emits a load event to KindlyEventManager. Last, it hands the
 * response to the resolve callback. Only the event-building step is guarded: a failure there is
 * logged and the flow still resolves, but an exception in any earlier step propagates and resolve
 * is not called.
 */
package no.ixvora.chatsdk.chat.sdk.domain

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.metrics.MetricKeys
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.domain.entites.Configs
import no.ixvora.chatsdk.chat.domain.mapper.toLanguages
import no.ixvora.chatsdk.chat.domain.mapper.toSettings
import no.ixvora.chatsdk.chat.domain.mapper.toStyle
import no.ixvora.chatsdk.chat.models.KindlyEventLanguage
import no.ixvora.chatsdk.chat.models.KindlyEventManager
import no.ixvora.chatsdk.chat.models.KindlyEventSettings
import no.ixvora.chatsdk.chat.models.KindlyEventStyle
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.SettingsResponse

/**
 * Implemented as a (SettingsResponse) -> Unit so it can be handed in directly as a success
 * callback, with resolve being the outer completion to signal.
 */
internal class SettingsLoadedHandler(
    private val manager: ChatManager,
    private val resolve: (SettingsResponse) -> Unit
) : (SettingsResponse) -> Unit {

    override fun invoke(response: SettingsResponse) {
        val settings = response.settings
        // Session state is updated before any of the later steps run.
        manager.session.botId = settings.id
        manager.session.stage = Stage.SETTINGS_LOADED

        LifecycleVars.settingsResponse = response

        // Logging of compliance settings only; the ?. chains mean a missing complianceSettings or
        // languageSettings logs null and the loop below does nothing.
        Logger.log(LogLevelEnum.DEBUG, "ChatManager", "📋 Compliance settings parsed: ${settings.complianceSettings}")
        Logger.log(LogLevelEnum.DEBUG, "ChatManager", "📋 Compliance settings keys: ${settings.complianceSettings?.languageSettings?.keys}")
        settings.complianceSettings?.languageSettings?.forEach { (langCode, langSettings) ->
            Logger.log(LogLevelEnum.DEBUG, "ChatManager", "📋   [$langCode] enabled=${langSettings.enabled}, required=${langSettings.requireAgreement}")
        }

        MetricsService.setBotName(settings.name ?: "unknown")

        // 📊 METRICS: Track successful API response
        MetricsService.sendEvent(
            MetricKeys.API_RESPONSE,
            labels = mapOf(
                "endpoint" to "settings",
                "status" to "success"
            )
        )

        // The cache gets Configs built by three mappers over the same response: settings, style
        // and languages.
        manager.cacheSettings.initSettings(
            Configs(response.toSettings(), response.toStyle(), response.toLanguages())
        )

        // Emit load event with the loaded settings
        try {
            // Prefer supportedLanguages, then fall back to languages
            val supportedLanguages = if (response.settings.supportedLanguages != null) {
                // Use supportedLanguages array
                response.settings.supportedLanguages.map { lang ->
                    KindlyEventLanguage(
                        code = lang.code ?: "",
                        name = lang.nameLocal ?: lang.nameEnglish ?: "",
                        isDefault = lang.isPrimary ?: false
                    )
                }
            } else if (response.settings.languages != null) {
                // Fall back to languages array
                response.settings.languages.map { lang ->
                    KindlyEventLanguage(
                        code = lang.code ?: "",
                        name = lang.name ?: "",
                        isDefault = false
                    )
                }
            } else {
                // Reached only when both lists are null, so the event carries no languages.
                // supportedLanguages wins even when empty; its names take nameLocal, then
                // nameEnglish, then "", and isPrimary sets the default. The languages fallback
                // never marks a default.
                emptyList()
            }

            // Copies each color field of the response style one to one into the event style.
            val style = KindlyEventStyle(
                background = response.style.colorBackground,
                buttonBackground = response.style.colorButtonBackground,
                buttonText = response.style.colorButtonText,
                headerBackground = response.style.colorHeaderBackground,
                headerText = response.style.colorHeaderText,
                inputBackground = response.style.colorInputBackground,
                inputText = response.style.colorInputText,
                userMessageBackground = response.style.colorUserMessageBackground,
                userMessageTextColor = response.style.colorUserMessageTextColor,
                botMessageBackground = response.style.colorBotMessageBackground,
                botMessageTextColor = response.style.colorBotMessageTextColor
            )

            // A null id or name becomes an empty string; an id of 42 is sent as "42".
            val emitSettings = KindlyEventSettings(
                name = response.settings.name ?: "",
                id = response.settings.id?.toString() ?: "",
                languages = supportedLanguages,
                style = style
            )

            Logger.log(LogLevelEnum.VERBOSE, manager.tag, "about to call KindlyEventManager.emitLoad with settings: ${emitSettings.name}")
            // Any Exception from building or emitting the event is caught below, so it cannot stop
            // the success metric or resolve.
            KindlyEventManager.emitLoad(emitSettings)
            Logger.log(LogLevelEnum.VERBOSE, manager.tag, "KindlyEventManager.emitLoad call completed")
        } catch (e: Exception) {
            // Not rethrown, so the handler goes on to the final metric and resolve.
            Logger.log(LogLevelEnum.ERROR, manager.tag, "Failed to emit load event: ${e.message}")
            Logger.log(LogLevelEnum.ERROR, manager.tag, "error in emitLoad: ${e.message}")
        }

        // 📊 METRICS: Track successful settings call
        MetricsService.sendEvent(
            MetricKeys.API_REQUEST,
            labels = mapOf(
                "status" to "success",
                "endpoint" to "settings"
            )
        )

        // Called last, once the session, cache, metrics and load event are all in place.
        resolve(response)
    }
}
