/*
 * Renders a chat conversation in Compose. Conversation lists the messages newest-first in a
 * LazyColumn and, for each one, shows a rating prompt, a post-chat thank-you view or the message
 * itself through MessagesUI. MessagesUI sends expired files to FileExpiredMessage and every other
 * message to manageTypeOfMessage. manageTypeOfMessage stacks that message's event banner, text
 * bubble, carousel, video, attachments, buttons and form one after another. The ChatViewModel and
 * the zoom state from LocalZoomState are passed down every level, and MessageContainerUIConfig
 * supplies the list's padding, extra modifier and layout direction.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.chat.core.SDKDependencies
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.domain.MessageFormatType
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.BotButtonGroup
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.HorizontalList
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.TextMessage
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.Video
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.UIForm
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor
import no.ixvora.chatsdk.chat.sdk.data.entity.FormSDK
import no.ixvora.chatsdk.chat.sdk.data.store.entity.SystemDialogueMessageType

/**
 * Log tag shared by the verbose carousel logging in manageTypeOfMessage.
 */
internal val tag = LoggerEnum("ConversationScreen")

/**
 * Reusable composable for displaying chat messages.
 * This composable contains reusable logic for rendering
 * text, buttons, media, forms, and system messages.
 *
 * @param uiState The current state of the chat UI.
 * @param viewModel The view model handling chat operations.
 * @param showRating Whether to display chat rating UI.
 * @param onDismissRating Callback to dismiss rating prompt.
 * @param modifier Modifier applied to the conversation container.
 * @param messageModifier Modifier applied to each message item.
 * @param messageContainerUIConfig Configuration for message UI style and behavior.
 */
@Composable
fun Conversation(
    uiState: MainViewUIState.Content,
    viewModel: ChatViewModel,
    showRating: Boolean,
    onDismissRating: () -> Unit,
    modifier: Modifier = Modifier,
    messageModifier: Modifier = Modifier,
    messageContainerUIConfig: MessageContainerUIConfig = MessageContainerUIConfig()
) {
    val lazyListState = rememberLazyListState()
    // Remembered so it survives recomposition; it resets to true only when Conversation leaves and
    // re-enters composition.
    var firstLoad by remember { mutableStateOf(true) }
    val zoomState = LocalZoomState.current

    // Restarts whenever the messages list changes by equality; index 0 holds the newest message
    // because the list is reversed below, so each run brings the latest message into view.
    LaunchedEffect(uiState.chatContent.messages) {
        if (firstLoad) {
            // The first run jumps without animation, so opening a chat with existing history does
            // not scroll visibly through it; later runs animate.
            lazyListState.scrollToItem(0)
            firstLoad = false
            return@LaunchedEffect
        }
        lazyListState.animateScrollToItem(0)
    }

    Column(modifier = modifier.fillMaxSize()) {
        LazyColumn(modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .then(messageContainerUIConfig.messageContainerModifier),
            reverseLayout = messageContainerUIConfig.reverseLayout,
            state = lazyListState,
            horizontalAlignment = Alignment.CenterHorizontally,
            contentPadding = messageContainerUIConfig.contentPadding) {
            // The list is shown in reverse, so item 0 is the last element of messages. The key
            // falls back to the object's identity when id is null, and two messages with the same
            // id break LazyColumn's requirement that keys be unique.
            items(uiState.chatContent.messages.reversed(), key = { it.id ?: "null_id_${System.identityHashCode(it)}" }) {
                Column() {
                    // When systemMessageBefore is set, the message content is drawn only for
                    // RATING; for OTHER only the thank-you view can appear, and any other type
                    // draws nothing for this item.
                    if (it.systemMessageBefore != null) {
                        val systemMessage = it.systemMessageBefore
                        when(systemMessage?.type) {
                            SystemMessageType.RATING -> {
                                RatingUI(viewModel, showRating, onDismissRating)
                                MessagesUI(messageModifier, it, viewModel) { file -> zoomState.open(file) }
                            }
                            SystemMessageType.OTHER -> {
                                //Because only one we use to show thank you page app for now.
                                if (systemMessage.value == "postChatDialogue") {
                                    // Any other OTHER value renders nothing, including the message
                                    // content.
                                    ThankYouPostChat(modifier = Modifier.fillMaxWidth())
                                }
                            }
                            else -> {}
                        }
                    } else {
                        MessagesUI(messageModifier, it, viewModel) { file -> zoomState.open(file) }
                    }
                }
            }
        }

    }
}

/**
 * The modifier reaches only the expired-file layout; manageTypeOfMessage does not receive it.
 */
@Composable
fun MessagesUI(
    modifier: Modifier,
    message: MessageChat,
    viewModel: ChatViewModel,
    onImageLongClick: (String) -> Unit
) {
    if (message.type == MessageType.FILE_EXPIRED) {
        FileExpiredMessage(message, modifier)
    } else
        manageTypeOfMessage(message, viewModel, onImageLongClick)
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FileExpiredMessage(message: MessageChat, modifier: Modifier) {
    // BoxWithConstraints supplies the available width used for the bubble bounds.
    BoxWithConstraints {
        // These locals shadow the scope's maxWidth: the max is 95% of the available width, and the
        // min is 70% of that reduced value; for 400dp available this gives a max of 380dp and a
        // min of 266dp.
        val maxWidth = maxWidth * 0.95f
        val minWidth = maxWidth * 0.70f
        // Ownership is decided from sender here, while manageTypeOfMessage uses message.isMine().
        val isMine = message.sender == KindlySenderEnum.USER

        // User messages switch to Rtl, which mirrors the order of the three weighted boxes so the
        // same Row code serves both sides.
        CompositionLocalProvider(
            LocalLayoutDirection provides (if (isMine) LayoutDirection.Rtl else LayoutDirection.Ltr)
        ) {
            Row(modifier = Modifier
                .semantics(mergeDescendants = true) {
                    // Yields labels such as "message_user_42", or "message_bot_unknown" when id is
                    // null; mergeDescendants folds the children into this one node.
                    contentDescription = "message_${if (isMine) "user" else "bot"}_${message.id ?: "unknown"}"
                }
                .fillMaxWidth()
                .then(modifier)
                .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The outer boxes each take 1/6 of the row and the bubble takes 2/3; only one
                // avatar slot is filled, depending on the sender.
                Box(modifier = Modifier
                    .weight(1f / 6f)
                    .padding(4.dp)) {
                    if (!isMine)
                        UserAvatar(
                            Modifier.size(KindlyRegularAvatarSize),
                            null,
                            KindlySenderEnum.BOT,
                            null
                        )
                }
                Box(modifier = Modifier
                    .weight(2f / 3f)
                    .padding(8.dp)) {

                    Surface(
                        modifier = Modifier
                            .combinedClickable(
                                onClick = {},
                                onLongClick = {
                                    /** Not implemented yet **/
                                },
                                onLongClickLabel = "Copy message"
                            )
                            .widthIn(
                                min = minWidth,
                                max = maxWidth
                            ),
                        shape = RoundedCornerShape(18.dp),
                        color = ColorKindly.KindlyColor(System.InfoContainer, Color(0xFFFFE0B3))
                    ) {
                        Image(
                            modifier = Modifier.then(Modifier.fillMaxWidth()),
                            painter = painterResource(id = R.drawable.image_expired),
                            contentDescription = "Image expired",
                            contentScale = if (isMine) ContentScale.FillWidth else if (message.isFile) ContentScale.Inside else ContentScale.FillWidth
                        )
                    }
                }
                Box(modifier = Modifier
                    .weight(1f / 6f)
                    .padding(4.dp)) {
                    if (isMine)
                        UserAvatar(
                            Modifier.size(KindlyRegularAvatarSize),
                            null,
                            KindlySenderEnum.USER,
                            Modifier
                        )
                }
            }
        }
    }
}

/**
 * Each section below is independent, so one message can emit several stacked pieces in the
 * caller's Column, in this order: event banner, text or typing bubble, image carousel, video,
 * image attachments, buttons, form.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun manageTypeOfMessage(
    message: MessageChat,
    viewModel: ChatViewModel,
    onImageLongClick: (String) -> Unit
) {
    val isMine = message.isMine()
    val isTyping = message.typing
    // Read on every composition and captured by the form callbacks further down.
    val networkCalls = SDKDependencies.networkCalls
    val view = LocalView.current
    val context = LocalContext.current

    // The banner icon depends on the dialogue type; both language types share one icon, COMPLIANCE
    // adds a click that opens compliance info with the current context and view, and unknown types
    // get a banner without an icon argument.
    if (!message.eventMessage.isNullOrBlank()) {
        when (message.systemDialogMessageType) {
            SystemDialogueMessageType.AGENT_JOINED ->
                EventMessageUI(message.eventMessage, R.drawable.kindly_agent_joined)
            SystemDialogueMessageType.AGENT_LEFT ->
                EventMessageUI(message.eventMessage, R.drawable.kindly_agent_out)
            SystemDialogueMessageType.LANGUAGE_DETECTED ->
                EventMessageUI(message.eventMessage, R.drawable.kindly_ic_language)
            SystemDialogueMessageType.LANGUAGE_CHANGED ->
                EventMessageUI(message.eventMessage, R.drawable.kindly_ic_language)
            SystemDialogueMessageType.COMPLIANCE ->
                ComplianceEventMessageUI(message.eventMessage, {
                    viewModel.showComplianceInfo(context, view)
                })
            else -> EventMessageUI(message.eventMessage)
        }
    }

    // A typing message shows a bubble even with no text; otherwise a blank or null text suppresses
    // the bubble entirely.
    if (isTyping || !message.message.isNullOrBlank()) {
        val description = if (isMine) {
            "message_user_" + (message.id ?: "unknown")
        } else {
            "message_bot_" + (message.id ?: "unknown")
        }
        // The outer full-width box carries the test label, and the inner box is aligned to the end
        // for the user and to the start for the bot.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .semantics {
                    contentDescription = description
                }
        ) {
            Box(
                modifier = Modifier
                    .align(if (isMine) Alignment.CenterEnd else Alignment.CenterStart)
                    .background(
                        color = if (isMine) ColorKindly.getKindlyColor(ItemColor.ColorUserMessageBackground)
                                  else ColorKindly.getKindlyColor(ItemColor.ColorBotMessageBackground),
                        shape = RoundedCornerShape(18.dp)
                    )
                    .combinedClickable(
                        onLongClick = {
                            // Copy the message text to the clipboard
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("message", message.message ?: ""))
                        },
                        onClick = {
                            if (message.isFile && message.attachments.firstOrNull() != null) {
                                // Only the first attachment is downloaded on tap; non-file
                                // messages, or file messages without attachments, ignore the tap.
                                viewModel.downloadFile(message.attachments.first())
                            }
                        }
                    )
            ) {
                // Text is always rendered as HTML; a typing message shows only the animation,
                // never its text.
                if (isTyping) TypingAnimation()
                else TextMessage(
                    message = message.message ?: "",
                    formatType = MessageFormatType.HTML,
                    isMine = message.isMine(),
                    isFile = message.isFile,
                    references = message.messageReferences
                )
            }
        }
    }

    // Log what we're receiving
    Logger.log(LogLevelEnum.VERBOSE, tag, "checking imageCarousel for message ${message.id}")
    // These verbose lines run on every recomposition of each message, not once per received
    // message.
    Logger.log(LogLevelEnum.VERBOSE, tag, "imageCarousel = ${message.imageCarousel}")
    Logger.log(LogLevelEnum.VERBOSE, tag, "imageCarousel.isNullOrEmpty() = ${message.imageCarousel.isNullOrEmpty()}")
    Logger.log(LogLevelEnum.VERBOSE, tag, "imageCarousel size = ${message.imageCarousel?.size ?: 0}")
    Logger.log(LogLevelEnum.VERBOSE, tag, "message.isMine = ${message.isMine()}")
    Logger.log(LogLevelEnum.VERBOSE, tag, "message.fromBot = ${message.fromBot}")
    Logger.log(LogLevelEnum.VERBOSE, tag, "message.sender = ${message.sender}")

    if (!message.imageCarousel.isNullOrEmpty()) {
        Logger.log(LogLevelEnum.VERBOSE, tag, "displaying image carousel with ${message.imageCarousel!!.size} images")
        Logger.log(LogLevelEnum.VERBOSE, tag, "passing isMine=${message.isMine()} to HorizontalList")
        // The height follows imageCarouselSize: a value equal to ImageSizes.BIG.size gives 218,
        // SMALL gives 148, and MEDIUM, null or any unmatched value gives 178.
        HorizontalList(
            images = message.imageCarousel,
            heightSize = when (message.imageCarouselSize) {
                ImageSizes.BIG.size -> 218
                ImageSizes.MEDIUM.size -> 178
                ImageSizes.SMALL.size -> 148
                else -> 178
            },
            onLongClick = onImageLongClick,
            isMine = message.isMine(),
            token = viewModel.session.kindlyToken,
            chat = message,
            viewModel = viewModel
        )
    } else {
        Logger.log(LogLevelEnum.VERBOSE, tag, "not displaying image carousel because it's null or empty")
    }

    // A video appears whenever videoSource is non-blank, independently of text or images.
    if (!message.videoSource.isNullOrBlank())
        Video(message, viewModel)

    if (message.attachments.isNotEmpty()) {
        for (attachment in message.attachments) {
            // File messages draw no attachment images here, because their download is reached
            // through the bubble tap above; the check is per message, so the loop draws all
            // attachments or none.
            if (!message.isFile)
                ImageAttachment(attachment = attachment, onLongClick = onImageLongClick)
        }
    }

    if (message.buttons.isNotEmpty())
        BotButtonGroup(message, viewModel)

    // Both callbacks are rebuilt on each recomposition and close over this message and the
    // networkCalls read at the start.
    message.form?.let { form ->
        val onPublishAdaptiveCard: (FormSDK, Map<String, Any?>, (String) -> Unit) -> Unit =
            { formSDK, formData, onComplete ->
                viewModel.launchAdaptiveCard(
                    card = formSDK.adaptiveCardJSON,
                    isEditing = formSDK.isEditing,
                    networkCalls = networkCalls,
                    currentMessage = message,
                    data = formData,
                    onResult = {
                        onComplete("success")
                    }
                )
            }

        // Passes the form and result callback straight to networkCalls.submitForm without going
        // through the view model.
        val onSubmitForm: (FormSDK, (String) -> Unit) -> Unit = { formSDK, onResult ->
            networkCalls.submitForm(formSDK, onResult)
        }

        UIForm(
            form = form,
            viewModel = viewModel,
            onPublishAdaptiveCard = onPublishAdaptiveCard,
            onSubmitForm = onSubmitForm
        )
    }
}

/**
 * Layout options read by Conversation; only the padding and the modifier can be changed after
 * construction.
 */
class MessageContainerUIConfig {

    /**
     * Fixed at false with no setter, so the newest-first order in Conversation comes from
     * reversing the list, not from reverseLayout.
     */
    val reverseLayout: Boolean = false
    val screenHeightDp: Dp = 700.dp
    /**
     * Both properties default to no padding and no extra modifier when this config reaches
     * Conversation, which reads them. defaultMessageContainerUIConfig assigns both.
     */
    var contentPadding: PaddingValues = PaddingValues()
    var messageContainerModifier: Modifier = Modifier

    companion object {
        const val CONTENT_PADDING: Int = 48
        /**
         * Defaults used by defaultMessageContainerUIConfig when no paddings are given.
         */
        private const val TOP_PADDING_IN_DP: Int = 24
        private const val BOTTOM_PADDING_IN_DP: Int = 24

        /**
         * Builds a config whose content padding is vertical only; with the defaults that is 24dp
         * at the top and 24dp at the bottom, and no horizontal padding.
         */
        fun defaultMessageContainerUIConfig(
            coroutine: CoroutineScope,
            scrollState: ScrollState,
            paddingBottomInDp: Int = Companion.BOTTOM_PADDING_IN_DP,
            paddingTopInDp: Int = Companion.TOP_PADDING_IN_DP
        ): MessageContainerUIConfig{
            return MessageContainerUIConfig().apply {
                contentPadding = PaddingValues(
                    bottom = paddingBottomInDp.dp,
                    top = paddingTopInDp.dp
                )
                messageContainerModifier = Modifier
            }
        }
    }
}
