package no.ixvora.chatsdk.chat.presentation.chat

import no.ixvora.chatsdk.chat.domain.cache.SettingsEvents

/**
 * Emits the StartOverFailed event to the view model's settingsCache from a suspending caller.
 */
private suspend fun initializeChatStartOverFailed(viewModel: ChatViewModel) {
    viewModel.settingsCache.emit(SettingsEvents.StartOverFailed)
}
