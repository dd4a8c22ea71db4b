/*
 * Emits a LanguageChanged event carrying the language code into the settings event flow, and
 * suspends while it emits.
 */
package no.ixvora.chatsdk.chat

import no.ixvora.chatsdk.chat.domain.cache.SettingsEvents
import no.ixvora.chatsdk.chat.domain.cache.SettingsEventsFlow

internal suspend fun emitLanguageChanged(settingsEventsFlow: SettingsEventsFlow, languageCode: String) =
    settingsEventsFlow.emit(SettingsEvents.LanguageChanged(languageCode))
