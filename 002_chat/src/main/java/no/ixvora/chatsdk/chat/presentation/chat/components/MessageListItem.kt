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

/**
 * Composable that renders a single message item.
 *
 * This function chooses how to render each message:
 * - **Agent text-only messages**: Rendered with MessageAgent
 * - **Messages with attachments/buttons/videos**: Rendered with full ChatMessage features
 * - **User messages**: Rendered with full ChatMessage features (supports buttons, attachments)
 *
 * @param index the position of this message in the list
 */
@Composable
internal fun LazyItemScope.MessageListItem(
    items: List<MessageChat>,
    index: Int,
    img: String,
    viewModel: ChatViewModel,
    listItems: List<MessageChat>,
    onNavigateToDetailsImage: (String) -> Unit
) {
    // The index must be within items. isFirstMessage is true only for index 0.
    val item = items[index]

    // A null imageCarousel is logged as size 0.
    Logger.log(LogLevelEnum.VERBOSE, tag, "LazyColumn rendering message[$index] ID: ${item.id}, imageCarousel size: ${item.imageCarousel?.size ?: 0}")

    // A null or blank video URL counts as no rich content. A message goes to MessageAgent only if
    // it is not mine, comes from the bot, has the localized agent sender, and has no rich content.
    // fromBot must be non-null whenever isMine is false. message must be non-null on the
    // MessageAgent path.
    val itemVideoUrl = item.videoSource

    // Determine if message has content beyond text
    // Check all content sources: imageCarousel, attachments, buttons, forms, and videos
    val hasRichContent = item.imageCarousel?.isNotEmpty() == true ||
        item.attachments.isNotEmpty() ||
        item.buttons.isNotEmpty() ||
        item.form != null ||
        (!itemVideoUrl.isNullOrBlank())

    // Agent detection: check if non-mine message from bot with matching sender
    val isMyMessage: Boolean = !item.isMine && item.fromBot!! && item.sender == stringResource(R.string.agent)

    // Render agent messages with text-only optimization (no rich content)
    // Messages with attachments, buttons, or videos are rendered with full ChatMessage features
    if (isMyMessage && !hasRichContent) {
        // Agent text-only messages rendered with MessageAgent
        MessageAgent(
            senderImageUrl = img,
            sender = htmlToString(item.message!!, item.messageFormat)
        )
    } else {
        // Rich content or user messages rendered with full ChatMessage features
        ChatMessage(
            item = item,
            viewModel = viewModel,
            isFirstMessage = index == 0,
            showTime = MessageTimeHelper.isNeedToShowTime(listItems, index),
            navigateToDetailsImage = onNavigateToDetailsImage
        )
    }
}
