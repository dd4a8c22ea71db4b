/*
 * Cancels the chat by publishing a CancelChat event on the settings event flow, then pauses
 * briefly.
 */
package no.ixvora.chatsdk.chat

import kotlinx.coroutines.delay
import no.ixvora.chatsdk.chat.domain.cache.SettingsEvents
import no.ixvora.chatsdk.chat.domain.cache.SettingsEventsFlow

suspend fun killChat(settingsCache: SettingsEventsFlow) {
        settingsCache.emit(SettingsEvents.CancelChat(null))
        // The caller stays suspended for 50 ms after the emit, so code after killChat runs only
        // after that pause.
        delay(50L)
    }
