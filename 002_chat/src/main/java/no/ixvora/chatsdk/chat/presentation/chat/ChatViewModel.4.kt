package no.ixvora.chatsdk.chat.presentation.chat

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.common.time.MessageTimeHelper
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.domain.cache.CacheSettings
import no.ixvora.chatsdk.chat.models.KindlyEventManager
import no.ixvora.chatsdk.chat.models.KindlyEventMessage
import no.ixvora.chatsdk.chat.models.KindlyEventMessageSender
import no.ixvora.chatsdk.chat.models.TypingEventManager
import no.ixvora.chatsdk.chat.sdk.data.api.NetworkCalls
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.data.entity.OEmbedData
import no.ixvora.chatsdk.chat.sdk.data.store.LocalDataStore
import no.ixvora.chatsdk.chat.sdk.data.store.entity.MessageDataSDK
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager

class ChatViewModel(
    internal val chatManager: ChatManager,
    var cacheSettings: CacheSettings,
    val store: LocalDataStore,
    val networkCalls: NetworkCalls,
    internal val session: Session
) : ViewModel() {
    private val tag = LoggerEnum.CHAT_VIEW_MODEL
    /**
     * The state stays LoadingState until the first UI update publishes messages.
     */
    internal val chatMutableStateFlow = MutableStateFlow<ConversationUiState>(ConversationUiState.LoadingState)
    val screenData: StateFlow<ConversationUiState> = chatMutableStateFlow

    // Error event channel for UI consumption
    val errorEventFlow: SharedFlow<ErrorEvent> = MutableSharedFlow<ErrorEvent>()

    // Expose compliance banner visibility state for reactive UI
    val showComplianceBannerFlow: StateFlow<Boolean> = cacheSettings.showComplianceBannerFlow

    internal val listMessages = Collections.synchronizedList(mutableListOf<MessageChat>())
    internal val listUnreadMessages = Collections.synchronizedList(mutableListOf<MessageChat>())

    private var typingDelay: Long = 0L

    private val _typingIndicatorVisible = MutableStateFlow(false)
    internal val typingIndicatorVisible: StateFlow<Boolean> = _typingIndicatorVisible

    private val pushEventSharedFlow = MutableSharedFlow<PusherEvent>()
    /**
     * AtomicBoolean lets the flag be read and written from different threads without extra
     * locking.
     */
    private val isSentMessage = AtomicBoolean(false)

    // Track uploads initiated by this ViewModel
    internal val recentUploadIds = mutableSetOf<String>()

    // Track button group selections - keyed by message ID
    // Uses SnapshotStateMap so Composables can observe changes and update accordingly
    private val buttonGroupValues =
        mutableStateMapOf<String, androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>>()

    // Prevents re-initialization while an initialization is in progress
    internal val initializationInProgress = AtomicBoolean(false)
    private var initializationJob: kotlinx.coroutines.Job? = null

    private fun handleTyping() {
        // With an empty queue nothing is emitted, so no typing indicator appears.
        if (listUnreadMessages.isEmpty()) {
            Logger.log(tag, "handleTyping called but no messages in queue")
            return
        }
        Logger.log(tag, "handleTyping started with ${listUnreadMessages.size} messages in queue, viewModelScope active: ${viewModelScope.isActive}")
        // Fall back to one second when no positive typing delay is set
        val duration = typingDelay.takeIf { it > 0L } ?: 1000L
        Logger.log(tag, "Emitting bot started typing with duration: ${duration}ms")
        TypingEventManager.emitBotStartedTyping(duration)
        // Each call launches its own timer that hides the indicator after the same duration it
        // announced.
        viewModelScope.launch {
            delay(duration)
            hideTypingIndicatorViaEvent()
        }
    }

    private fun updateUIState() {
        // Always use copies to ensure Compose detects changes
        chatMutableStateFlow.value = ConversationUiState.MessagesState(listMessages.toList())
    }

    /**
     * Clears the typing indicator, e.g. when the app is backgrounded.
     */
    internal fun clearTypingIndicator() {
        Logger.log(tag, "Clearing typing indicator (app backgrounded)")
        hideTypingIndicatorViaEvent()
    }

    private fun passVideoOEmbedResult(response: OEmbedData?, messageID: String?) {
        // An unknown or null ID leaves the list untouched and skips the UI update.
        listMessages.firstOrNull { it.id == messageID }?.let {
            // The item is changed in place. The following update publishes a fresh list copy
            // holding the same item objects.
            it.oEmbedResponse = response
            updateUIState()
        }
    }

    /**
     * Appends a user message for a clicked quick-reply title and notifies the host app with the
     * full updated conversation. Skipped when a message with the same ID is already in the list.
     */
    private fun confirmQuickReplySelection(messageId: String, text: String, created: String?) {
        if (listMessages.any { it.id == messageId }) {
            Logger.log(LogLevelEnum.DEBUG, tag, "Quick-reply $messageId already rendered (socket echo arrived first)")
            return
        }
        // With no server timestamp, the message is stamped with the current time in ISO 8601.
        val selection = MessageChat().copy(
            id = messageId,
            message = text,
            isMine = true,
            created = created ?: MessageTimeHelper.getISO8601StringForCurrentDate()
        )
        // The selection is added before the conversation is built below, so the emitted
        // conversation already ends with it.
        addMessageToList(selection)
        // An emit failure is only logged. The added-message event and the UI update below still
        // run.
        try {
            val receivedMessage = KindlyEventMessage(
                messageId,
                selection.chatId,
                text,
                KindlyEventMessageSender.USER,
                null,
                true,
                null,
                null,
                null,
                emptyList(),
                emptyList(),
                emptyList()
            )
            val conversation = listMessages.map { msg ->
                KindlyEventMessage(
                    msg.id.orEmpty(),
                    msg.chatId,
                    msg.message,
                    if (msg.isMine) KindlyEventMessageSender.USER else KindlyEventMessageSender.BOT,
                    null,
                    msg.isMine,
                    null,
                    msg.videoSource,
                    null,
                    emptyList(),
                    emptyList(),
                    emptyList()
                )
            }
            KindlyEventManager.emitMessage(receivedMessage, conversation)
        } catch (e: Exception) {
            Logger.log(LogLevelEnum.ERROR, tag, "error emitting quick-reply message event: ${e.message}")
        }
        emitMessageAddedEvent()
        updateUIState()
    }

    private fun reInitials(): Job = viewModelScope.launch {
        // With no active collector, a MutableSharedFlow without a buffer returns from emit at once
        // and the event is dropped.
        pushEventSharedFlow.emit(PusherEvent.ReInitial)
    }

    private fun connectAndSubscribeToPusher(messageData: MessageDataSDK) {
        Logger.log(tag, "connectAndSubscribeToPusher callback: isSentMessage = ${!isSentMessage.get()} isTyping = ${_typingIndicatorVisible.value}")
        Logger.log(LogLevelEnum.VERBOSE, tag, "connectAndSubscribeToPusher callback called")
        Logger.log(LogLevelEnum.VERBOSE, tag, "received message ID: ${messageData.id}")
        Logger.log(LogLevelEnum.VERBOSE, tag, "received message text: '${messageData.message}'")
        Logger.log(LogLevelEnum.VERBOSE, tag, "received message imageCarousel size: ${messageData.imageCarousel?.size ?: 0}")
        Logger.log(LogLevelEnum.VERBOSE, tag, "received message sender: ${messageData.sender}")
        Logger.log(LogLevelEnum.VERBOSE, tag, "received message fromBot: ${messageData.fromBot}")

        processReceivedMessage(messageData)
        Logger.log(tag, "connectAndSubscribeToPusher callback completed ${viewModelScope.isActive}")
    }

    private fun subscribeToChannel(messageData: MessageDataSDK) {
        Logger.log(LogLevelEnum.DEBUG, tag, "🎪 PUSHER: *** Message received from Pusher ***")
        Logger.log(LogLevelEnum.DEBUG, tag, "🎪 PUSHER: Message ID: ${messageData.id}")
        Logger.log(LogLevelEnum.DEBUG, tag, "🎪 PUSHER: Message text: '${messageData.message}'")
        Logger.log(LogLevelEnum.DEBUG, tag, "🎪 PUSHER: Message sender: ${messageData.sender}, fromBot: ${messageData.fromBot}") // Log fromBot flag
        
        // Failures are caught here, logged and reported, so the caller's callback never sees the
        // exception.
        try {
            Logger.log(LogLevelEnum.DEBUG, tag, "🎪 PUSHER: Routing to processReceivedMessage...")
            processReceivedMessage(messageData)
            Logger.log(LogLevelEnum.DEBUG, tag, "🎪 PUSHER: processReceivedMessage completed successfully")
        } catch (e: Exception) {
            Logger.log(LogLevelEnum.ERROR, tag, "🎪 PUSHER: processReceivedMessage FAILED: ${e.message}")
            SentryHelper.reportError(e, extras = mapOf("action" to "process_pusher_message"))
        }
        
        Logger.log(LogLevelEnum.DEBUG, tag, "🎪 PUSHER: *** Callback complete ***")
    }

    private fun isDuplicateMessage(message: MessageChat, msg: MessageChat): Boolean {
        return runCatching {
            // A new formatter is built on every call, so no SimpleDateFormat instance is shared
            // between threads. The 'Z' is a literal, so both dates parse in the same zone and
            // their difference is unaffected.
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            val date1 = formatter.parse(message.created ?: "")?.time ?: 0L
            val date2 = formatter.parse(msg.created ?: "")?.time ?: 0L
            // A difference under 30,000 ms counts as a duplicate. For example, 10:00:00.000 and
            // 10:00:29.999 differ by 29,999 ms and match, while exactly 30 s apart do not. Any
            // parse failure, including a null created that becomes an empty string, also yields
            // true.
            kotlin.math.abs(date1 - date2) < 30_000 // 30 seconds window
        }.getOrDefault(true) // If date parsing fails, treat as duplicate
    }

    // ButtonGroup value tracking - stores selected option per message per answer key
    internal fun buttonGroupValues(messageId: String): androidx.compose.runtime.snapshots.SnapshotStateMap<String, String> {
        // The first access creates an empty observable map. Later calls return that same instance,
        // so composables keep observing it.
        return buttonGroupValues.getOrPut(messageId) { mutableStateMapOf() }
    }

    fun cancelInitialization() {
        Logger.log(LogLevelEnum.DEBUG, "CANCEL_INIT", "🚫 cancelInitialization() called")
        // Clearing the job and the flag lets a new initialization start, even if no job was
        // running.
        initializationJob?.cancel()
        initializationJob = null
        // The flag is reset even when no job existed.
        initializationInProgress.set(false)
        Logger.log(LogLevelEnum.DEBUG, "CANCEL_INIT", "✅ Initialization cancelled and flag reset")
    }

}
