/*
 * Renders one row of the lazy chat list for the message at a given index, choosing between a
 * compact agent bubble and the full message composable. When invoked, it logs the row, checks
 * whether the message carries any extra content, and sends plain agent text to MessageAgent with
 * the avatar image. Every other message goes to ChatMessage with the view model, a first-row date
 * flag and a time flag. Both items and listItems are read at the same index.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.common.time.MessageTimeHelper
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel

class ChatItemContent(
    private val items: List<MessageChat>,
    private val img: String,
    private val viewModel: ChatViewModel,
    private val listItems: List<MessageChat>,
    private val onNavigateToDetailsImage: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, ind: Int) {
        val message: MessageChat = items[ind]

        Logger.log(LogLevelEnum.VERBOSE, tag, "LazyColumn rendering message[$ind] ID: ${message.id}, imageCarousel size: ${message.imageCarousel?.size ?: 0}")

        // Any one of carousel images, attachments, buttons, a form or a non-blank video source
        // makes the message need the full renderer; a null carousel or video source counts as
        // absent.
        val hasExtra = message.imageCarousel?.isNotEmpty() ?: false ||
                message.attachments.isNotEmpty() ||
                message.buttons.isNotEmpty() ||
                message.form != null ||
                message.videoSource?.isNotBlank() ?: false

        // When the message is plain agent text, render it with MessageAgent
        val isSimpleAgentTextMessage = !message.isMine && (message.fromBot!! && message.sender == stringResource(id = R.string.agent)) && !hasExtra

        if (isSimpleAgentTextMessage) {
            // The raw text is turned into display text by htmlToString according to messageFormat
            // before it reaches the bubble.
            val textMessage = htmlToString(message.message!!, message.messageFormat)
            MessageAgent(img, textMessage)
        } else {
            // isInitialDate is true only for index 0, while showTime is worked out from listItems
            // rather than items at the same index.
            ChatMessage(
                message = message,
                viewModel = viewModel,
                isInitialDate = (ind == 0),
                showTime = MessageTimeHelper.isNeedToShowTime(listItems, ind),
                onNavigateToDetailsImage = onNavigateToDetailsImage
            )
        }
    }
}
