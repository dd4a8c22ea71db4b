package no.ixvora.chatsdk.chat.presentation.chat

import no.ixvora.chatsdk.chat.core.Logger

/**
 * The getter builds a new lambda on each access; every one adds to recentUploadIds.
 */
internal val ChatViewModel.uploadIdTracker: (String) -> Unit
    get() = { attachmentId ->
        // Early tracking by ID as soon as it's available
        recentUploadIds.add(attachmentId)
        Logger.log(
            tag,
            "onReceivedUriFromGallery: Early tracking attachment ID: $attachmentId"
        )
    }
