/*
 * Draws one chat message row chosen by its index. Plain agent text goes to MessageAgent with the
 * avatar string img. All other messages go to ChatMessage with the view model. The row's message
 * comes from items, while listItems decides whether the time is shown.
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

class ItemContent(
    private val items: List<MessageChat>,
    private val img: String,
    private val viewModel: ChatViewModel,
    private val listItems: List<MessageChat>,
    private val onNavigateToDetailsImage: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        // A null carousel counts as size 0 in the log.
        val carouselSize = message.imageCarousel?.size ?: 0
        Logger.log(LogLevelEnum.VERBOSE, tag, "LazyColumn rendering message[${index}] ID: ${message.id}, imageCarousel size: $carouselSize")
        
        // If an agent message has no special features (image carousel, attachments, etc.), display as text only
        val hasSpecialContent = message.imageCarousel?.isNotEmpty() == true ||
                               message.attachments.isNotEmpty() ||
                               message.buttons.isNotEmpty() ||
                               message.form != null ||
                               message.videoSource?.isNotBlank() == true
        // Simple agent styling needs every check to pass. The message is not the user's, fromBot
        // is true (a null value throws), the sender equals the localized agent string, and nothing
        // from the special-content check is present. isInitialDate in the other branch holds only
        // for index 0.
        if (!message.isMine && message.fromBot!! && message.sender == stringResource(R.string.agent) && !hasSpecialContent) {
            // Show as pure text with agent styling
            val messageText = message.message!!
            // The text is non-null asserted, so an agent message with a null body throws here. The
            // format picks how the HTML is turned into display text.
            val htmlToString = htmlToString(messageText, message.messageFormat)
            MessageAgent(img, htmlToString)
        } else {
            // Use full ChatMessage component for all other messages
            ChatMessage(
                message = message,
                viewModel = viewModel,
                isInitialDate = index == 0,
                showTime = MessageTimeHelper.isNeedToShowTime(listItems, index),
                onNavigateToDetailsImage = onNavigateToDetailsImage
            )
        }
    }
}
