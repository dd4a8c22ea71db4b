/*
 * After a 30-second wait, drops the response's ID from the view model's shared ID mappings.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import kotlinx.coroutines.delay
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.sdk.data.entity.MessageResponse

internal class CleanupMessageIdMapping(
    private val viewModel: ChatViewModel,
    private val response: MessageResponse
) {
    suspend fun execute() {
        // Cancelling the coroutine during this wait skips the removal.
        delay(30000) // 30 seconds
        viewModel.messageIdMappings.remove(response.id)
        Logger.log(viewModel.tag, "Cleaned up ID mapping: ${response.id}")
    }
}
