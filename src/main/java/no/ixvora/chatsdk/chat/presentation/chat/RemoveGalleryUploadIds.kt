/*
 * After a 10-second wait, removes each non-null image carousel attachment ID from the view model's
 * recent upload IDs, logging each one.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import kotlinx.coroutines.delay
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.domain.MessageChat

internal class RemoveGalleryUploadIds(
    private val result: MessageChat,
    private val viewModel: ChatViewModel
) {
    suspend fun execute() {
        delay(10000) // 10 seconds
        // A null carousel removes nothing, and attachments with null IDs are skipped.
        result.imageCarousel?.forEach { attachment ->
            val id = attachment.id
            if (id != null) {
                viewModel.recentUploadIds.remove(id)
                Logger.log(viewModel.tag, "onReceivedUriFromGallery: Removed tracking for attachment ID: $id")
            }
        }
    }
}
