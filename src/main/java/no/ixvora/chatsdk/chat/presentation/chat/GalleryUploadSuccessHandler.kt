/*
 * Handles a successful gallery upload. It records the result's attachment IDs in the view model's
 * recent-upload IDs, then adds the message to the list and refreshes the UI unless one of my own
 * messages already matches it. It drops those IDs again after 10 seconds.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.domain.MessageChat

/**
 * Handler for gallery upload success.
 */
internal class GalleryUploadSuccessHandler(private val model: ChatViewModel) : Function1<MessageChat, Unit> {
    override fun invoke(result: MessageChat) {
        Logger.log(model.tag, "onReceivedUriFromGallery: Upload successful, result: $result")
        Logger.log(model.tag, "onReceivedUriFromGallery: Result imageCarousel size: ${result.imageCarousel?.size ?: 0}")

        // Track all attachment IDs of the upload
        result.imageCarousel?.forEach { attachment ->
            attachment.id?.let { attachmentId ->
                if (!model.recentUploadIds.contains(attachmentId)) {
                    // The contains check adds each ID only once.
                    model.recentUploadIds.add(attachmentId)
                    Logger.log(model.tag, "onReceivedUriFromGallery: Additional tracking attachment ID: $attachmentId")
                }
            }
        }

        // Check if this server message already exists
        val uploadedAttachmentIds = result.imageCarousel?.mapNotNull { it.id }?.toSet() ?: emptySet()
        // A local message is a match when it is mine, has a different ID and shares an attachment
        // ID with the result. For example, local {a,b} and uploaded {b,c} share b, so the result
        // is not added.
        val shouldAddToList = !model.listMessages.any { localMsg ->
            localMsg.isMine && localMsg.id != result.id && when {
                uploadedAttachmentIds.isNotEmpty() -> {
                    val localAttachmentIds = localMsg.imageCarousel?.mapNotNull { it.id }?.toSet() ?: emptySet()
                    localAttachmentIds.intersect(uploadedAttachmentIds).isNotEmpty()
                }
                // Without attachment IDs, an exact text match decides; with neither IDs nor text,
                // nothing matches and the result is added.
                !result.message.isNullOrEmpty() -> localMsg.message == result.message
                else -> false
            }
        }

        if (shouldAddToList) {
            model.addMessageToList(result)
            model.emitMessageAddedEvent()
            model.updateUIState()
            Logger.log(model.tag, "onReceivedUriFromGallery: Upload message added to UI")
        } else {
            Logger.log(model.tag, "onReceivedUriFromGallery: Server message already in list, skipping local add")
        }

        // Clean up after 10 seconds
        model.viewModelScope.launch {
            // The removal happens whether or not the message was added, 10000 ms after this
            // handler ran.
            delay(10000)
            result.imageCarousel?.forEach { attachment ->
                attachment.id?.let { attachmentId ->
                    model.recentUploadIds.remove(attachmentId)
                    Logger.log(model.tag, "onReceivedUriFromGallery: Removed tracking for attachment ID: $attachmentId")
                }
            }
        }
    }
}
