/*
 * Logs each bot value the collected flow emits, and refreshes the view model's UI state only when
 * that bot is non-null and the session reports CONNECTED.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import kotlinx.coroutines.flow.FlowCollector
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.sdk.data.entity.BotModel
import no.ixvora.chatsdk.chat.sdk.domain.KindlyConnectionState

internal class BotChangeCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<BotModel?> {

    override suspend fun emit(bot: BotModel?) {
        Logger.log(viewModel.tag, "Current bot changed: ${bot?.name ?: "null"}")

        // Only update UI if we have a bot and connection is established
        if (bot != null && viewModel.session.connectionState.value == KindlyConnectionState.CONNECTED) {
            // The connection state is read once per emission, so a bot emitted before connecting
            // refreshes nothing here.
            viewModel.updateUIState()
            Logger.log(
                LogLevelEnum.DEBUG,
                viewModel.tag,
                "🤖 Bot set while connected, showing conversation UI (messages: ${viewModel.listMessages.size})"
            )
        }
    }
}
