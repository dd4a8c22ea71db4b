/*
 * Download preview screen state: still loading, content loaded with its file path, or an error
 * message.
 */
package no.ixvora.chatsdk.chat.presentation.downloadpreview

sealed class DownloadPreviewUiState {
    object Loading : DownloadPreviewUiState()
    data class ContentLoaded(val filePath: String, val content: String) : DownloadPreviewUiState()
    data class Error(val message: String) : DownloadPreviewUiState()
}
