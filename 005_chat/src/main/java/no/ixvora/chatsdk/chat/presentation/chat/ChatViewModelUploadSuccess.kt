/*
 * Runs as the success callback of a gallery upload and receives the resulting chat message. It
 * tracks the message's attachment ids in the view model, shows the message, then syncs with the
 * server in a background coroutine. All state it touches lives in the wrapped ChatViewModel.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.chat.domain.MessageChat

internal class ChatViewModelUploadSuccess(
    private val model: ChatViewModel
) : (MessageChat) -> Unit {
    override fun invoke(result: MessageChat) {
        Logger.log(
            model.tag,
            "onReceivedUriFromGallery: Upload successful, result: $result"
        )
        Logger.log(
            model.tag,
            "onReceivedUriFromGallery: Result imageCarousel size: ${result.imageCarousel?.size ?: 0}"
        )
        // Attachments without an id are skipped, and ids already in recentUploadIds are not added
        // a second time.
        result.imageCarousel?.forEach { attachment ->
            attachment.id?.let { id ->
                if (!model.recentUploadIds.contains(id)) {
                    model.recentUploadIds.add(id)
                    Logger.log(
                        model.tag,
                        "onReceivedUriFromGallery: Additional tracking attachment ID: $id"
                    )
                }
            }
        }
        // The message is added, announced, then the UI state is refreshed, so it is on screen
        // before the server sync starts.
        model.addMessageToList(result)
        model.emitMessageAddedEvent()
        model.updateUIState()
        Logger.log(
            model.tag,
            "onReceivedUriFromGallery: Upload message added to UI"
        )
        model.viewModelScope.launch {
            val myId = model.localUserId.value
            val isValidReceiverId = result.receiverId.isNotEmpty() && result.receiverId != myId
            // Only an empty receiverId changes the target: receiverId "u2" syncs "u2"; a
            // receiverId equal to my id "u1" still yields "u1"; an empty one with my id "u1" gives
            // "u1"; an empty one with no id gives "sync".
            val syncReceiverId = if (isValidReceiverId) {
                result.receiverId
            } else if (myId?.isNotEmpty() == true) {
                myId
            } else {
                "sync"
            }
            Logger.log(
                model.tag,
                "onReceivedUriFromGallery: Syncing with server using receiverId: $syncReceiverId (isValid: $isValidReceiverId)"
            )
            val syncSuccess = model.syncWithServer(syncReceiverId)
            if (syncSuccess) {
                Logger.log(
                    model.tag,
                    "onReceivedUriFromGallery: Upload sync completed successfully"
                )
            } else {
                // A failed sync is only logged as a warning; the message already added stays in
                // the list.
                Logger.log(
                    Exception("Upload sync failed"),
                    model.tag,
                    "onReceivedUriFromGallery: Upload sync failed",
                    LoggerEnum.WARNING
                )
            }
        }
    }
}
