/*
 * Collects current bot changes and shows the conversation UI only when a non-null bot arrives
 * while the session is connected; otherwise it just logs.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import kotlinx.coroutines.flow.FlowCollector
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.sdk.data.entity.BotModel
import no.ixvora.chatsdk.chat.sdk.domain.KindlyConnectionState

internal fun ChatViewModel.currentBotCollector(): FlowCollector<BotModel?> =
    FlowCollector<BotModel?> { bot ->
        Logger.log(tag, "Current bot changed: ${bot?.name ?: "null"}")
        
        // Show the conversation once a bot is available while connected
        if (bot != null && session.connectionState.value == KindlyConnectionState.CONNECTED) {
            // The connection state collector makes the same call on CONNECTED once a bot exists,
            // so the UI updates whichever of the two events comes second.
            updateUIState()
            Logger.log(
                level = LogLevelEnum.DEBUG,
                tag = tag,
                message = "🤖 Bot set while connected, showing conversation UI (messages: ${listMessages.size})"
            )
        }
    }
