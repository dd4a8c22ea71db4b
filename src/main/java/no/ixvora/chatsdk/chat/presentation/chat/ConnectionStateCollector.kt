package no.ixvora.chatsdk.chat.presentation.chat

import kotlinx.coroutines.flow.FlowCollector
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.sdk.domain.KindlyConnectionState

internal fun ChatViewModel.connectionStateCollector(): FlowCollector<KindlyConnectionState> =
    FlowCollector<KindlyConnectionState> { state ->
        Logger.log(tag, "Connection state changed to: $state")
        
        when (state) {
            KindlyConnectionState.CONNECTING -> {
                // Show loader while connecting only if no messages exist
                if (listMessages.isEmpty()) {
                    // If messages are already shown, the loader is skipped so a reconnect does not
                    // blank the conversation.
                    chatMutableStateFlow.value = ConversationUiState.LoadingState
                }
                // Don't show error bars during connecting
                statusBarViewModel.hideConnectionError()
                statusBarViewModel.hideNoInternet()
            }
            
            KindlyConnectionState.CONNECTED -> {
                // Hide status bars once connected
                statusBarViewModel.hideConnectionError()
                statusBarViewModel.hideNoInternet()
                
                // Only update UI if bot is available, otherwise keep showing loader
                if (session.currentBot != null) {
                    // Without a bot the loader stays up; currentBotCollector calls updateUIState
                    // once a bot arrives while connected.
                    updateUIState()
                    Logger.log(
                        level = LogLevelEnum.DEBUG,
                        tag = tag,
                        message = "🔄 CONNECTION ESTABLISHED: Dismissing loader and showing conversation UI (messages: ${listMessages.size})"
                    )
                }
            }
            
            // Unlike CONNECTING, this replaces the state even when a conversation is already
            // visible.
            KindlyConnectionState.FAILED -> {
                // Remove loading/conversation UI and show error state
                chatMutableStateFlow.value = ConversationUiState.ErrorConnectionState
                // Show error status bar
                statusBarViewModel.showConnectionError()
            }
            
            // Both status bars keep their current state; the no-internet bar is still driven by
            // networkStateCollector.
            KindlyConnectionState.DISCONNECTED -> {
                // Keep current UI state but don't show error
            }

            else -> {}
        }
    }
