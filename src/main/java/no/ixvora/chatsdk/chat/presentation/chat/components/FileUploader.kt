package no.ixvora.chatsdk.chat.presentation.chat.components

import androidx.compose.runtime.Composable

/**
 * Shown for ConversationUiState.UploadFileState: the loading spinner while the upload runs.
 */
@Composable
internal fun FileUploader() {
    LoadingComponent()
}
