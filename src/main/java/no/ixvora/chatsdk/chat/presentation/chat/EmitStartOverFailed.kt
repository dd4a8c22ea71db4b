/*
 * Emits StartOverFailed on the view model's settings cache, suspending until the cache's emit call
 * returns.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import no.ixvora.chatsdk.chat.domain.cache.SettingsEvents

internal class EmitStartOverFailed(
    private val viewModel: ChatViewModel
) {
    suspend fun execute() {
        viewModel.settingsCache.emit(SettingsEvents.StartOverFailed)
    }
}
