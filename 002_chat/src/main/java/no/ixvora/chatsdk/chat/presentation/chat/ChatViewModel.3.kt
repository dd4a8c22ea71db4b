package no.ixvora.chatsdk.chat.presentation.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.chat.core.SDKDependencies
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.domain.mapper.toMessageChat
import no.ixvora.chatsdk.chat.models.KindlyEventAttachment
import no.ixvora.chatsdk.chat.models.KindlyEventButton
import no.ixvora.chatsdk.chat.models.KindlyEventImage
import no.ixvora.chatsdk.chat.models.KindlyEventManager
import no.ixvora.chatsdk.chat.models.KindlyEventMessage
import no.ixvora.chatsdk.chat.models.KindlyEventMessageSender
import no.ixvora.chatsdk.chat.sdk.data.store.entity.MessageDataSDK
import java.util.concurrent.atomic.AtomicBoolean

class ChatViewModel(initializer: ChatViewModelInitializer) : ViewModel() {

    private val tag = LoggerEnum.CHAT

    private val _typingIndicatorVisible = MutableStateFlow(false)
    /**
     * While this is true and the queue holds only plain user messages, typingMessage does not
     * start the handler.
     */
    private val isSentMessage: AtomicBoolean = AtomicBoolean(false)
    /**
     * Image ids of recent uploads. A USER socket event that carries any of these ids in its
     * carousel is dropped.
     */
    private val recentUploadIds: MutableSet<String> = mutableSetOf()
    /**
     * Message ids of USER image messages that were already shown. Each entry is removed 10 seconds
     * after it is added.
     */
    private val recentUploadMessageIds: MutableSet<String> = mutableSetOf()
    /**
     * Holds messages in arrival order, without duplicates, and the whole list is sent with every
     * message event.
     */
    private val listMessages = mutableListOf<MessageChat>()

    private fun processReceivedMessage(message: MessageDataSDK) {
        Logger.log(LogLevelEnum.DEBUG, tag, "🎬 CHATVIEWMODEL: *** processReceivedMessage CALLED ***")
        Logger.log(LogLevelEnum.DEBUG, tag, "🎬 Processing message: id=${message.id}")
        Logger.log(LogLevelEnum.DEBUG, tag, "🎬 Message text: '${message.message}'")
        Logger.log(LogLevelEnum.DEBUG, tag, "🎬 Message sender: ${message.sender}, fromBot: ${message.fromBot}")
        Logger.log(LogLevelEnum.DEBUG, tag, "🎬 Original message imageCarousel size: ${message.imageCarousel?.size ?: 0}")
        Logger.log(LogLevelEnum.DEBUG, tag, "🎬 Current listMessages size: ${listMessages.size}")
        Logger.log(LogLevelEnum.DEBUG, tag, "🎬 Last 3 message IDs: ${listMessages.takeLast(3).map { it.id }}")
        
        // Skip socket events for USER messages whose images or message id were recently uploaded
        // NOTE: This logic only applies to USER messages (uploads), not BOT responses
        // Bot responses with imageCarousel are always processed
        val isRecentlyUploadedImage = message.imageCarousel?.any { image ->
            image.id != null && recentUploadIds.contains(image.id)
        } == true
        val isRecentlyUploadedMessage = message.id != null && recentUploadMessageIds.contains(message.id)
        
        // The upload check only drops USER events. A BOT event whose message id or image id
        // matches a tracked upload is still shown.
        val shouldSkipSocketEvent = (isRecentlyUploadedImage || isRecentlyUploadedMessage) && message.sender == "USER"
        
        if (!shouldSkipSocketEvent) {
            // Track USER messages with images (uploads) for future filtering
            if (message.sender == "USER" && message.imageCarousel?.isNotEmpty() == true && message.id != null) {
                // This only runs when the event was not skipped. The first event for a USER image
                // message is shown, and repeats of that id within the next 10 seconds are dropped.
                recentUploadMessageIds.add(message.id)
                // Remove the message ID after 10 seconds
                viewModelScope.launch {
                    // The delay is 10000 ms, so each id is tracked for 10 seconds. The job runs in
                    // viewModelScope, so when the ViewModel is cleared the removal is cancelled
                    // along with the set.
                    delay(10000)
                    recentUploadMessageIds.remove(message.id)
                    Logger.log(tag, "Removed message ID tracking: ${message.id}")
                }
            }
            
            // Map to MessageChat with the toMessageChat mapper, which includes imageCarousel
            val messageChat = message.toMessageChat().copy(isSending = false)
            
            // Debug logging for all socket events to see what's being received
            Logger.log(LogLevelEnum.VERBOSE, tag, "after toMessageChat conversion, imageCarousel size: ${messageChat.imageCarousel?.size ?: 0}")
            Logger.log(LogLevelEnum.VERBOSE, tag, "after conversion isMine: ${messageChat.isMine}")
            Logger.log(LogLevelEnum.VERBOSE, tag, "after conversion fromBot: ${messageChat.fromBot}")

            // Duplicates are detected on the mapped message with isSending forced to false. A
            // duplicate is only logged: it is not added, does not hide the typing indicator and
            // raises no events.
            if (!isDuplicateMessage(messageChat)) {
                if (!messageChat.isMine) {
                    // Only messages that are not the user's own hide the indicator, so a USER echo
                    // leaves it visible.
                    hideTypingIndicatorViaEvent()
                }
                Logger.log(LogLevelEnum.VERBOSE, tag, "adding new message")
                // The message must be added before updateUIState and before the event is built,
                // otherwise both would miss it.
                listMessages.add(messageChat)
                updateUIState()

                // Emit message event
                try {
                    // Session lookup; the result is not used
                    SDKDependencies.session
                    // The message is already appended at this point, so the currentMessages
                    // snapshot sent with this event ends with this same message. Null ids become
                    // empty strings and a null button index becomes 0. Attachments carry only
                    // their type, and every other attachment field is an empty string.
                    val messageEvent = KindlyEventMessage(
                        id = messageChat.id ?: "",
                        chatId = messageChat.chatId,
                        text = messageChat.message,
                        sender = if (messageChat.isMine) KindlyEventMessageSender.USER else KindlyEventMessageSender.BOT,
                        isTyping = null,
                        sentByMe = messageChat.isMine,
                        exchangeType = null,
                        videoSource = messageChat.videoSource,
                        transferred = null,
                        buttons = messageChat.buttons.map { button ->
                            KindlyEventButton(
                                id = button.id ?: "",
                                buttonType = button.buttonType ?: "",
                                label = button.label ?: "",
                                value = button.value ?: "",
                                index = button.index ?: 0,
                                clicked = button.clicked,
                                context = button.context
                            )
                        },
                        imageCarousel = messageChat.imageCarousel?.map { image ->
                            KindlyEventImage(
                                imageUrl = image.imageUrl ?: "",
                                altText = image.altText,
                                id = image.id
                            )
                        } ?: emptyList(),
                        attachments = messageChat.attachments.map { attachment ->
                            KindlyEventAttachment(
                                type = attachment,
                                path = "",
                                contentType = "",
                                attachment = "",
                                downloadLink = "",
                                filename = ""
                            )
                        }
                    )
                    // Convert current messages list to KindlyEventMessage format
                    val currentMessages = listMessages.map { msg ->
                        KindlyEventMessage(
                            id = msg.id ?: "",
                            chatId = msg.chatId,
                            text = msg.message,
                            sender = if (msg.isMine) KindlyEventMessageSender.USER else KindlyEventMessageSender.BOT,
                            isTyping = null,
                            sentByMe = msg.isMine,
                            exchangeType = null,
                            videoSource = msg.videoSource,
                            transferred = null,
                            buttons = msg.buttons.map { button ->
                                KindlyEventButton(
                                    id = button.id ?: "",
                                    buttonType = button.buttonType ?: "",
                                    label = button.label ?: "",
                                    value = button.value ?: "",
                                    index = button.index ?: 0,
                                    clicked = button.clicked,
                                    context = button.context
                                )
                            },
                            imageCarousel = msg.imageCarousel?.map { image ->
                                KindlyEventImage(
                                    imageUrl = image.imageUrl ?: "",
                                    altText = image.altText,
                                    id = image.id
                                )
                            } ?: emptyList(),
                            attachments = msg.attachments.map { attachment ->
                                KindlyEventAttachment(
                                    type = attachment,
                                    path = "",
                                    contentType = "",
                                    attachment = "",
                                    downloadLink = "",
                                    filename = ""
                                )
                            }
                        )
                    }
                    Logger.log(LogLevelEnum.VERBOSE, tag, "about to emit message event: messageId=${messageChat.id}")
                    KindlyEventManager.emitMessage(messageEvent, currentMessages)
                    Logger.log(LogLevelEnum.VERBOSE, tag, "message event emitted successfully")
                } catch (e: Exception) {
                    // A failed emission only logs. The message stays in listMessages, the UI has
                    // already been updated, and emitMessageAddedEvent still runs.
                    Logger.log(LogLevelEnum.ERROR, tag, "error in message event emission: ${e.message}")
                }

                // Legger til verdigheten av meldingen eller meldinger til vist
                emitMessageAddedEvent()
            } else {
                Logger.log(LogLevelEnum.DEBUG, tag, "⚠️ Duplicate message detected and handled: ${messageChat.id}")
            }
        } else {
            Logger.log(tag, "Ignoring socket attachment event for recent upload: ${message.id}")
            Logger.log(LogLevelEnum.VERBOSE, tag, "ignoring recent upload attachment event")
        }
    }

    /**
     * Starter typing handler hvis det ikke allereie er aktiv
     */
    private fun typingMessage() {
        // The decision runs inside the launched coroutine, so it uses the queue and flags as they
        // are when the coroutine runs, not when typingMessage is called.
        viewModelScope.launch {
            Logger.log(
                tag,
                "typingMessage called with ${getListUnreadMessages().size} messages in queue"
            )

            // Log all messages in queue to see what we're processing
            getListUnreadMessages().forEachIndexed { index, message ->
                Logger.log(tag, "Queued message[$index]: id=${message.id}, isMine=${message.isMine}, text=${message.message}")
            }

            // Whether any queued message has images
            val hasAttachmentMessage = getListUnreadMessages().any { message ->
                message.imageCarousel?.isNotEmpty() == true
            }
            
            // Any queued bot message lifts the block that applies while a user message is being
            // sent. Queued images lift it too.
            val hasBotMessage = getListUnreadMessages().any { !it.isMine }
            
            Logger.log(tag, "Processing conditions: isSentMessage=${isSentMessage.get()}, " +
                "hasAttachmentMessage=$hasAttachmentMessage, hasBotMessage=$hasBotMessage, " +
                "isTyping=${_typingIndicatorVisible.value}")
            
            // Only avoid processing when actively sending a user message AND no attachment or bot messages involved
            if (isSentMessage.get() && !hasAttachmentMessage && !hasBotMessage) {
                Logger.log(tag, "Message processing skipped while sending user message")
            } else if (!_typingIndicatorVisible.value) {
                Logger.log(tag, "Starting typing handler")
                // A handler is started only while the indicator is hidden. Calls made while it is
                // visible leave the messages queued for the handler that is already running.
                handleTyping()
            } else {
                Logger.log(tag, "Already typing, message queued for display")
            }
        }
    }

}
