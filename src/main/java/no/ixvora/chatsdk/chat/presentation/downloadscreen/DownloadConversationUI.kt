/*
 * Models the download screen's states: default before any request, loading while the export runs,
 * error on failure, and loaded with the file path, format and exported text.
 */
package no.ixvora.chatsdk.chat.presentation.downloadscreen

import no.ixvora.chatsdk.chat.sdk.data.entity.Format

sealed class DownloadConversationUI {
    object DefaultState : DownloadConversationUI()

    object LoadingState : DownloadConversationUI()

    object ErrorState : DownloadConversationUI()

    data class LoadedState(val pathToFile: String, val type: Format, val content: String) :
        DownloadConversationUI()
}
