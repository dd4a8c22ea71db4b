/*
 * Renders one row of the chat LazyColumn by casting the item at the index to MessageChat. An agent
 * text message from the bot, with no carousel, attachments, buttons, form or video, is drawn as a
 * compact MessageAgent bubble. Every other message goes to ChatMessage, along with the view model
 * and a flag marking the first row.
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

internal class ChatItemContent(
    private val items: List<Any?>,
    private val img: String,
    private val viewModel: ChatViewModel,
    private val listItems: List<Any?>,
    private val onNavigateToDetailsImage: (String) -> Unit,
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Any item in items that is not a MessageChat throws ClassCastException here.
        val item = items[index] as MessageChat
        Logger.log(
            LogLevelEnum.VERBOSE,
            tag,
            "LazyColumn rendering message[$index] ID: ${item.id}, imageCarousel size: ${item.imageCarousel?.size ?: 0}",
        )
        val hasImageCarousel = !item.imageCarousel.isNullOrEmpty()
        val hasAttachments = item.attachments.isNotEmpty()
        val hasButtons = item.buttons.isNotEmpty()
        val hasForm = item.form != null
        val hasVideo = !item.videoSource.isNullOrBlank()
        val hasContent = hasImageCarousel || hasAttachments || hasButtons || hasForm || hasVideo

        // The sender is compared with the localized agent string, so the match follows the app's
        // locale. Short-circuiting means fromBot is force-unwrapped only for messages not marked
        // as mine, and message only on the agent path.
        val isAgentMessageOnly = !item.isMine && item.fromBot!! && item.sender == stringResource(R.string.agent) && !hasContent
        if (isAgentMessageOnly) {
            MessageAgent(img, htmlToString(item.message!!, item.messageFormat))
        } else {
            // Whether to show the time is decided from listItems, not items, at the same index.
            ChatMessage(
                item,
                viewModel,
                index == 0,
                MessageTimeHelper.isNeedToShowTime(listItems, index),
                onNavigateToDetailsImage,
            )
        }
    }
}
