package no.ixvora.chatsdk.chat.presentation.chat

import no.ixvora.chatsdk.chat.domain.cache.SettingsEvents

/**
 * Emits the StartOverCompleted event to the view model's settingsCache, suspending until emit
 * returns.
 */
private suspend fun initializeChatStartOverCompleted(viewModel: ChatViewModel) {
    viewModel.settingsCache.emit(SettingsEvents.StartOverCompleted)
}
