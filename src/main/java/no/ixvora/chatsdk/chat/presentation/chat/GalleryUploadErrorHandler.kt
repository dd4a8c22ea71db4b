/*
 * Reports a failed gallery upload by logging the exception message and stack trace under the view
 * model's tag, then setting the chat state to the message-sent error state.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger

/**
 * Handler for gallery upload errors.
 */
internal class GalleryUploadErrorHandler(private val model: ChatViewModel) : Function1<Exception, Unit> {
    override fun invoke(exception: Exception) {
        Logger.log(
            LogLevelEnum.ERROR,
            model.tag,
            "onReceivedUriFromGallery: Upload failed with exception: ${exception.message}"
        )
        exception.printStackTrace()
        model.chatMutableStateFlow.value = ConversationUiState.MessageSentErrorState
    }
}
