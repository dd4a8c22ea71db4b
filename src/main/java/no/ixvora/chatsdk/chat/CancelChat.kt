/*
 * Emits a cancel-chat event with no payload into the settings flow, then suspends for 50 ms before
 * returning.
 */
package no.ixvora.chatsdk.chat

import kotlinx.coroutines.delay

import no.ixvora.chatsdk.chat.domain.cache.SettingsEvents
import no.ixvora.chatsdk.chat.domain.cache.SettingsEventsFlow

internal suspend fun cancelChat(settingsCache: SettingsEventsFlow) {
    settingsCache.emit(SettingsEvents.CancelChat(null))
    delay(50)
}
