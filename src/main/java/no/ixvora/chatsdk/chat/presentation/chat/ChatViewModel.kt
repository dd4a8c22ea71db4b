/*
 * Holds the state of one chat screen and moves messages between the UI, the chat backend and the
 * Pusher channel. Incoming messages from initialization, the channel callbacks and uploads pass
 * through processReceivedMessage, which drops echoes of recent uploads, merges copies of messages
 * already shown, and appends the rest to listMessages. Changes are republished as a copied list
 * through chatMutableStateFlow. Outgoing text is shown at once under a temporary UUID and swapped
 * for the server id when the POST answers. initializeChat guards setup with
 * initializationInProgress and initializationJob, reset clears that state, and the typing
 * indicator runs on a cancellable timer.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import android.net.Uri
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pusher.client.connection.ConnectionState
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.CoreSDKConfig
import no.ixvora.chatsdk.chat.common.CallbackHandover
import no.ixvora.chatsdk.chat.common.time.MessageTimeHelper
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.Utils
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.core.NetworkMonitor
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.core.metrics.MetricKeys
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.domain.base.Result as KindlyResult
import no.ixvora.chatsdk.chat.domain.cache.CacheSettings
import no.ixvora.chatsdk.chat.domain.cache.SettingsEventsFlow
import no.ixvora.chatsdk.chat.domain.entites.ButtonChat
import no.ixvora.chatsdk.chat.domain.mapper.toMessageChat
import no.ixvora.chatsdk.chat.models.KindlyEventAttachment
import no.ixvora.chatsdk.chat.models.KindlyEventButton
import no.ixvora.chatsdk.chat.models.KindlyEventImage
import no.ixvora.chatsdk.chat.models.KindlyEventManager
import no.ixvora.chatsdk.chat.models.KindlyEventMessage
import no.ixvora.chatsdk.chat.models.KindlyEventMessageSender
import no.ixvora.chatsdk.chat.models.TypingEvent
import no.ixvora.chatsdk.chat.models.TypingEventManager
import no.ixvora.chatsdk.chat.models.TypingEventType
import no.ixvora.chatsdk.chat.presentation.statusbar.StatusBarViewModel
import no.ixvora.chatsdk.chat.sdk.data.api.AuthGenerator
import no.ixvora.chatsdk.chat.sdk.data.api.NetworkCalls
import no.ixvora.chatsdk.chat.sdk.data.core.KindlySDKError
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.data.entity.OEmbedData
import no.ixvora.chatsdk.chat.sdk.data.store.LocalDataStore
import no.ixvora.chatsdk.chat.sdk.data.store.entity.MessageDataSDK
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager
import no.ixvora.chatsdk.chat.sdk.domain.KindlyConnectionState
import no.ixvora.chatsdk.chat.ExceptionLogger

/**
 * Takes the chat backend, settings, store and network calls from its caller. session,
 * statusBarViewModel and networkMonitor fall back to instances resolved from MyIsolatedKoinContext
 * when no argument is given, so that container must already hold them at construction time.
 */
class ChatViewModel(
    internal val chatManager: ChatManager,
    internal val settingsCache: SettingsEventsFlow,
    private var cacheSettings: CacheSettings,
    internal val store: LocalDataStore,
    private val networkCalls: NetworkCalls,
    internal val session: Session = MyIsolatedKoinContext.koin.get(),
    internal val statusBarViewModel: StatusBarViewModel = MyIsolatedKoinContext.koin.get(),
    private val networkMonitor: NetworkMonitor = MyIsolatedKoinContext.koin.get()

) : ViewModel() {
    /**
     * Log tag for most messages of this class. initializeChat, reset, unSubscribe,
     * cancelInitialization and addComplianceSystemMessage log under their own fixed strings
     * instead, so filtering on this tag alone misses those lines.
     */
    val tag = LoggerEnum("ChatViewModel")

    /**
     * The one source of screen state; it starts at LoadingState. Besides updateUIState,
     * initializeChat, reset, setClosingState, downloadFile, clearAction and the upload error paths
     * write it directly, so the last writer wins.
     */
    internal val chatMutableStateFlow: MutableStateFlow<ConversationUiState> =
        MutableStateFlow(ConversationUiState.LoadingState)

    /**
     * The same object as chatMutableStateFlow, exposed as a read-only StateFlow for public
     * collectors, since chatMutableStateFlow itself is internal.
     */
    val screenData: StateFlow<ConversationUiState> = chatMutableStateFlow

    /**
     * Created with no replay and no buffer, so an emit suspends until every current subscriber has
     * taken the event, and an event emitted while nobody collects errorEventFlow is lost.
     */
    internal val _errorEventFlow = MutableSharedFlow<ErrorEvent>()
    val errorEventFlow = _errorEventFlow.asSharedFlow()

    /**
     * Banner visibility. It starts hidden, handleRevokeCompliance sets it to true, and
     * dismissComplianceBanner sets it back to false.
     */
    private val _showComplianceBannerFlow = MutableStateFlow(false)
    val showComplianceBannerFlow = _showComplianceBannerFlow.asStateFlow()

    /**
     * The transcript shown on screen, oldest first, since new messages are appended at the end.
     * Each single call goes through the synchronized wrapper. Entries are replaced in place when a
     * temporary id is swapped for a server id, and public readers only get copies through
     * getListMessages.
     */
    internal val listMessages: MutableList<MessageChat> =
        Collections.synchronizedList(ArrayDeque<MessageChat>())
    /**
     * Messages waiting behind the typing indicator. typingMessage and handleTyping only read it,
     * while initializeChat and reset empty it.
     */
    internal val listUnreadMessages: MutableList<MessageChat> =
        Collections.synchronizedList(ArrayDeque<MessageChat>())

    /**
     * Bot typing duration in milliseconds. It is 0 at construction, takes the bot's
     * botTypingDuration after a successful initialize, and becomes 1000 after reset. handleTyping
     * treats any value of 0 or below as 1000.
     */
    internal var typingDelay: Long = 0L

    // Typing indicator state and timer management
    private val _typingIndicatorVisible = MutableStateFlow(false)
    /**
     * True while an indicator is on screen. showTypingIndicatorViaEvent turns it on;
     * hideTypingIndicatorViaEvent, the background check and reset turn it off. typingMessage reads
     * it so it does not start a second handler.
     */
    val typingIndicatorVisible = _typingIndicatorVisible.asStateFlow()

    /**
     * With DROP_OLDEST, an emit never suspends and tryEmit always succeeds. Once 64 events are
     * buffered for a slow collector, the oldest pending one is discarded. With no replay, nothing
     * is kept for a collector that subscribes later.
     */
    internal val pushEventSharedFlow = MutableSharedFlow<PusherEvent>(
        replay = 0, // no replay
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * True from the moment postMessage shows a message until its POST succeeds, fails or returns a
     * server error, and also for 100 ms at the start of a gallery upload. typingMessage uses it to
     * hold back the typing handler for plain user text.
     */
    internal val isSentMessage = AtomicBoolean(false)

    /**
     * Resolved from the isolated Koin context when the ViewModel is built, so an AuthGenerator
     * must already be registered there or construction throws.
     */
    private val authGenerator: AuthGenerator = MyIsolatedKoinContext.koin.get()
    /**
     * Optional handover callback. handoverClick does nothing while it is null.
     */
    internal var callbackHandover: CallbackHandover? = null

    /**
     * Attachment ids of gallery uploads. They are added as soon as onAttachmentCreated reports an
     * id, and again from the upload result. processReceivedMessage skips USER socket messages
     * whose images carry one of these ids; reset empties the set, and RemoveGalleryUploadIds is
     * handed each upload result.
     */
    internal val recentUploadIds = mutableSetOf<String>()

    /**
     * Ids of USER socket messages with images that were already processed. Each id stays here for
     * 10 seconds, and a repeat socket event with that id inside the window is skipped before
     * deduplication.
     */
    private val recentUploadMessageIds = mutableSetOf<String>()

    // Maps a server ID to the temp ID of the local message it was matched with
    internal val messageIdMappings = mutableMapOf<String, String>()

    /**
     * Keys of quick-reply taps already sent, in the form messageId#buttonIdOrLabel#value. A key is
     * added before the request and removed only when the request fails, so after a successful
     * reply, repeat taps stay blocked.
     */
    private val submittedQuickReplies = mutableSetOf<String>()

    // Button selections keyed by message id, then by group key
    private val buttonGroupValues = mutableStateMapOf<String, SnapshotStateMap<String, String>>()

    // Flag to prevent overlapping initialization calls
    internal val initializationInProgress = AtomicBoolean(false)
    /**
     * The coroutine running the current initialize call. It is null when none runs or when the
     * already-connected shortcut was taken. Its finally block compares itself to this field to
     * decide whether it may release initializationInProgress.
     */
    private var initializationJob: Job? = null

    // Track pending start overs to prevent race conditions
    internal val pendingStartOver = AtomicBoolean(false)

    /**
     * The pending auto-hide job for the typing indicator. It is kept so that a new STARTED, a
     * STOPPED or reset can cancel it before it fires.
     */
    private var typingEventTimer: Job? = null

    /**
     * Each call below launches a collector in viewModelScope, so all of them stop when the
     * ViewModel is cleared. listener() is launched first, ahead of the other observers.
     */
    init {
        Logger.log(tag, "init")

        listener()
        observeConnectionState()
        observeNetworkState()
        subscribeSettingsChanges()
        subscribeToTypingEvents()
        observePusherConnectionState()
    }

    /**
     * Observes Pusher WebSocket connection state (connected, disconnected, error) and
     * re-subscribes to the chat channel when Pusher reconnects while the session is connected.
     */
    private fun observePusherConnectionState() {
        viewModelScope.launch {
            // The collector object comes from pusherConnectionStateCollector(). This coroutine
            // stays subscribed until viewModelScope is cancelled or the flow completes.
            chatManager.pusherConnectionStateFlow.collect(pusherConnectionStateCollector())
        }
    }

    /**
     * Subscribes to typing events from TypingEventManager.
     */
    private fun subscribeToTypingEvents() {
        viewModelScope.launch {
            // Events are handled one at a time, in arrival order, on this single coroutine, so a
            // STOPPED that follows a STARTED is applied after it.
            TypingEventManager.typingEventFlow.collect { event ->
                handleTypingEvent(event)
            }
        }
    }

    /**
     * Handle incoming typing event from broadcast.
     */
    internal fun handleTypingEvent(event: TypingEvent) {
        Logger.log(LogLevelEnum.DEBUG, tag, "Received typing event - ${event.sender} ${event.type}")

        // Both event types are covered, so the when needs no else branch. STARTED passes on the
        // event's own duration, which may be null.
        when (event.type) {
            TypingEventType.STARTED -> showTypingIndicatorViaEvent(event.duration)
            TypingEventType.STOPPED -> hideTypingIndicatorViaEvent()
        }
    }

    /**
     * Show typing indicator triggered by event (with custom duration).
     */
    private fun showTypingIndicatorViaEvent(duration: Long?) {
        // Cancel any existing timer
        typingEventTimer?.cancel()
        typingEventTimer = null

        // Ignore typing events when app is backgrounded
        if (Utils.isAppInBackground(session.application)) {
            Logger.log(tag, "Ignoring typing started event - app is backgrounded")
            // Forcing false here also removes an indicator that was visible before the app went to
            // the background, because its timer was cancelled just above and would no longer hide
            // it.
            _typingIndicatorVisible.value = false
            return
        }

        _typingIndicatorVisible.value = true

        // Use provided duration or default to 5 seconds
        val durationMs = duration ?: 5000L

        // Start timer to hide indicator after duration
        typingEventTimer = viewModelScope.launch {
            // Example: a STARTED with 2000 ms starts a timer job given 2000. A STARTED with a null
            // duration one second later cancels that job and starts a new one given the 5000 ms
            // default.
            hideTypingIndicatorAfterDelay(durationMs)
        }
    }

    /**
     * Hide typing indicator triggered by event.
     */
    internal fun hideTypingIndicatorViaEvent() {
        // Cancelling first stops a pending auto-hide from firing later. When the indicator is
        // already hidden, the call only clears the timer and logs nothing, so
        // processReceivedMessage, handleTyping and initializeChat can call it repeatedly.
        typingEventTimer?.cancel()
        typingEventTimer = null

        if (_typingIndicatorVisible.value) {
            _typingIndicatorVisible.value = false
            Logger.log(tag, "Typing indicator hidden")
        }
    }

    /**
     * Observes session connection state and updates StatusBarViewModel accordingly.
     */
    private fun observeConnectionState() {
        // Observe connectionState for status bar updates
        viewModelScope.launch {
            // Each flow gets its own coroutine because a collect suspends for as long as its flow
            // keeps running, so a second collect placed after it would wait.
            session.connectionState.collect(connectionStateCollector())
        }

        // Observe currentBotFlow for presence (agent/chatbot indicator)
        viewModelScope.launch {
            session.currentBotFlow.collect(currentBotCollector())
        }
    }

    /**
     * Observes network availability state and updates StatusBarViewModel accordingly.
     */
    private fun observeNetworkState() {
        viewModelScope.launch {
            // The collector from networkStateCollector() receives each availability value from
            // networkMonitor while viewModelScope is active.
            networkMonitor.isNetworkAvailable.collect(networkStateCollector())
        }
    }


    // Collects settings change events from the settings cache
    private fun subscribeSettingsChanges() {
        viewModelScope.launch {
            // SettingsChangesCollector receives this ViewModel together with each event from
            // settingsCache.events().
            settingsCache.events().collect(SettingsChangesCollector(this@ChatViewModel))
        }
    }
    
    /**
     * Resets the state, unsubscribes and disconnects from Pusher, with a listener
     * bound to the DISCONNECTED connection state.
     */
    fun reInitial() {
        // Order matters. The DISCONNECTED listener is bound before disconnect(), so the transition
        // caused by this disconnect reaches it. reset() runs first, so the screen is back in
        // LoadingState with empty lists when the listener fires. unSubscribe() and disconnect()
        // each launch their own coroutine, so this one does not wait for them to finish.
        viewModelScope.launch {
            reset()
            unSubscribe()
            chatManager.pusher.connection.bind(ConnectionState.DISCONNECTED, ReInitialConnectionEventListener(this@ChatViewModel))
            disconnect()
        }
    }


    /**
     * Same clean-up as reInitial, without a reconnect listener. unSubscribe() only launches its
     * request, so the 100 ms delay puts a gap between starting the unsubscribe and starting the
     * disconnect.
     */
    fun cancelChat() {
        viewModelScope.launch {
            reset()
            unSubscribe()
            delay(100L)
            disconnect()
        }
    }

    /**
     * Fire-and-forget: the result of chatManager.connectToPusher is not reported back to the
     * caller.
     */
    fun connectToPusher() {
        viewModelScope.launch {
            chatManager.connectToPusher()
        }
    }

    /**
     * Returns the launched Job. initializeChat calls this both on the already-connected shortcut
     * and after a successful initialize.
     */
    internal fun connectAndSubscribe() = viewModelScope.launch {
        Logger.log(tag, "connectAndSubscribe")
        // This event reaches pusherEventCollector only if listener() is already collecting;
        // otherwise it is dropped.
        pushEventSharedFlow.emit(PusherEvent.ConnectAndSubscribe)
    }
    /**
     * Collects pushEventSharedFlow for the lifetime of viewModelScope and hands each PusherEvent
     * to the collector from pusherEventCollector().
     */
    private fun listener() {
        viewModelScope.launch {
            pushEventSharedFlow.collect(pusherEventCollector())
        }
    }

    /**
     * Check if a message is a duplicate using multiple detection strategies:
     * 1. Exact ID match
     * 2. Server ID to temp ID mapping
     * 3. Content match against my messages with temp IDs
     * 4. Image ID match against my messages with images
     */
    private fun isDuplicateMessage(messageChat: MessageChat): Boolean {
        // Check by exact ID match (both temp and server IDs)
        val duplicateById = listMessages.any { it.id == messageChat.id }
        // A null id counts too. An incoming message without an id is a duplicate as soon as any
        // listed message also has a null id.
        if (duplicateById) 
        {
            Logger.log(LogLevelEnum.DEBUG, tag, "✓ Duplicate detected by ID match: ${messageChat.id}")
            return true
        }
        
        // Check if this server ID is already mapped from a temp ID
        val existingTempId = messageChat.id?.let { messageIdMappings[it] }
        // A mapping exists once postMessage got a server id, or once an earlier content or image
        // match linked it to a temp id. If that temp message is still listed, it takes the server
        // id and time and the incoming copy is dropped. If the temp message is gone, the checks
        // below continue.
        if (existingTempId != null) {
            val tempExists = listMessages.indexOfFirst { it.id == existingTempId }
            if (tempExists >= 0) {
                Logger.log(LogLevelEnum.DEBUG, tag, "✓ Duplicate detected by ID mapping: ${messageChat.id} mapped to $existingTempId")
                // Update the temp message with server ID
                listMessages[tempExists] = listMessages[tempExists].copy(
                    created = messageChat.created,
                    id = messageChat.id
                )
                updateUIState()
                return true
            }
        }
        
        // Check my messages that carry a server ID against the local temp messages
        val isFromMe = messageChat.isMine 
        // Any id longer than 20 characters passes, so a 36-character UUID string does too. With no
        // id the length counts as 0, and only the ID checks above apply.
        val hasServerId = (messageChat.id?.length ?: 0) > 20
        
        if (isFromMe && hasServerId) {
            val messageContent = messageChat.message
            
            // Check for duplicate text (normal message)
            if (!messageContent.isNullOrEmpty()) {
                // Walks from the newest message back, so the most recent matching temp message is
                // the one updated. A temp id here is one of my messages whose id contains a dash
                // and is shorter than 40 characters. A UUID.randomUUID string, like the one
                // postMessage uses, is 36 characters with four dashes.
                for (i in listMessages.indices.reversed()) {
                    val msg = listMessages[i]
                    
                    // Only check messages from me with temp IDs (containing dashes)
                    if (msg.isMine && msg.id?.contains("-") == true && msg.id!!.length < 40) {
                        // Check if content matches AND message has same image/message structure
                        if (msg.message == messageContent && 
                            msg.imageCarousel.isNullOrEmpty() == messageChat.imageCarousel.isNullOrEmpty() &&
                            isDuplicateCandidate(messageChat, msg)) {
                            
                            // This looks like a duplicate - update the temp message with server ID
                            Logger.log(LogLevelEnum.DEBUG, tag, "✓ Duplicate detected by content+timestamp: ${messageChat.id} matches temp ${msg.id}")
                            // The temp message keeps its own text and fields and takes only the
                            // server's created time and id, so it stays at its position in the
                            // list. The saved mapping lets a later copy with the same server id
                            // hit the mapping check.
                            listMessages[i] = listMessages[i].copy(
                                created = messageChat.created,
                                id = messageChat.id
                            )
                            // Save mapping for future reference
                            if (msg.id != null) {
                                messageIdMappings[messageChat.id!!] = msg.id!!
                            }
                            updateUIState()
                            return true
                        }
                    }
                }
            }
            
            // Check for image attachments by matching carousel image IDs
            // For image-only messages, the image ID should be the same in temp message and server response
            val messageImages = messageChat.imageCarousel
            // This check also runs when the text check above found no match, so a message with
            // both text and images can still be matched by its image ids.
            if (!messageImages.isNullOrEmpty()) {
                // Extract image IDs from attachment messages
                val messageImageIds = messageImages.mapNotNull { it.id }.toSet()
                
                if (messageImageIds.isNotEmpty()) {
                    for (i in listMessages.indices.reversed()) {
                        val msg = listMessages[i]
                        
                        // Only check messages from me that have images
                        if (msg.isMine && msg.imageCarousel.isNullOrEmpty().not()) {
                            // Extract image IDs from temp message
                            val tempImageIds = msg.imageCarousel?.mapNotNull { it.id }?.toSet() ?: emptySet()
                            
                            // Check if any image ID matches
                            val hasMatchingImage = messageImageIds.any { it in tempImageIds }
                            
                            // Unlike the text check, the candidate need not carry a temp id: any
                            // of my messages that shares at least one image id within the time
                            // window qualifies. Example: incoming images {a, b} against a listed
                            // message with {b, c} share b and match.
                            if (hasMatchingImage && isDuplicateCandidate(messageChat, msg)) {
                                // Same attachment - update the temp message with server ID
                                Logger.log(LogLevelEnum.DEBUG, tag, "✓ Duplicate attachment detected by image IDs: ${messageChat.id} matches temp ${msg.id}")
                                listMessages[i] = listMessages[i].copy(
                                    created = messageChat.created,
                                    id = messageChat.id
                                )
                                // Save mapping for future reference
                                if (msg.id != null) {
                                    messageIdMappings[messageChat.id!!] = msg.id!!
                                }
                                updateUIState()
                                return true
                            }
                        }
                    }
                }
            }
        }
        
        // No strategy matched, so processReceivedMessage appends the message as new.
        return false
    }

    /**
     * Entry point for messages from chatManager.initialize, the Pusher callbacks and
     * connectAndSubscribeToPusher. It drops echoes of recent user uploads and merges copies of
     * messages already shown through isDuplicateMessage. Otherwise it appends the message,
     * republishes the UI state, and notifies both KindlyEventManager and pushEventSharedFlow.
     */
    internal fun processReceivedMessage(message: MessageDataSDK) {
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
        
        // Example: a USER socket message whose image id img1 is in recentUploadIds is skipped. A
        // BOT message carrying the same image id is still processed, because the rule also
        // requires the sender to be USER.
        val shouldSkipSocketEvent = (isRecentlyUploadedImage || isRecentlyUploadedMessage) && message.sender == "USER"
        
        if (!shouldSkipSocketEvent) {
            // Track USER messages with images (uploads) for future filtering
            if (message.sender == "USER" && message.imageCarousel?.isNotEmpty() == true && message.id != null) {
                // Only USER messages with at least one image and an id are tracked. The 10-second
                // removal runs in its own coroutine, so a second event with the same id inside
                // that window is caught by isRecentlyUploadedMessage above.
                recentUploadMessageIds.add(message.id)
                // Remove the message ID after 10 seconds
                viewModelScope.launch {
                    delay(10000)
                    recentUploadMessageIds.remove(message.id)
                    Logger.log(tag, "Removed message ID tracking: ${message.id}")
                }
            }
            
            // Map to MessageChat with the toMessageChat mapper, which includes imageCarousel
            val messageChat = message.toMessageChat()
            
            // Debug logging for all socket events to see what's being received
            Logger.log(LogLevelEnum.VERBOSE, tag, "after toMessageChat conversion, imageCarousel size: ${messageChat.imageCarousel?.size ?: 0}")
            Logger.log(LogLevelEnum.VERBOSE, tag, "after conversion isMine: ${messageChat.isMine}")
            Logger.log(LogLevelEnum.VERBOSE, tag, "after conversion fromBot: ${messageChat.fromBot}")

            // isDuplicateMessage may itself rewrite a listed message and publish the UI state. In
            // that case nothing is appended and no message event is sent.
            if (!isDuplicateMessage(messageChat)) {
                // A new message from the other side ends any visible typing indicator before it is
                // shown.
                if (!messageChat.isMine) {
                    hideTypingIndicatorViaEvent()
                }
                Logger.log(LogLevelEnum.VERBOSE, tag, "adding new message")
                // Appended at the end before the events below are built, so they see the list
                // including this message.
                listMessages.add(messageChat)
                updateUIState()

                // Emit message event
                try {
                    // Session lookup; the result is not used
                    session
                    // The message is already appended at this point, so the currentMessages
                    // snapshot sent with this event ends with this same message. Null ids become
                    // empty strings and a null button index becomes 0. Attachments carry only
                    // their id, and every other attachment field is an empty string.
                    val messageEvent = KindlyEventMessage(
                        id = messageChat.id ?: "",
                        chatId = messageChat.chatId,
                        message = messageChat.message,
                        sender = if (messageChat.isMine) KindlyEventMessageSender.USER else KindlyEventMessageSender.BOT,
                        created = null,
                        isMine = messageChat.isMine,
                        exchangeType = null,
                        videoSource = messageChat.videoSource,
                        exchangeId = null,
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
                                id = attachment,
                                name = "",
                                format = "",
                                status = "",
                                sender = "",
                                storagePath = ""
                            )
                        }
                    )
                    // Convert current messages list to KindlyEventMessage format
                    val currentMessages = listMessages.map { msg ->
                        KindlyEventMessage(
                            id = msg.id ?: "",
                            chatId = msg.chatId,
                            message = msg.message,
                            sender = if (msg.isMine) KindlyEventMessageSender.USER else KindlyEventMessageSender.BOT,
                            created = null,
                            isMine = msg.isMine,
                            exchangeType = null,
                            videoSource = msg.videoSource,
                            exchangeId = null,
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
                                    id = attachment,
                                    name = "",
                                    format = "",
                                    status = "",
                                    sender = "",
                                    storagePath = ""
                                )
                            }
                        )
                    }
                    Logger.log(LogLevelEnum.VERBOSE, tag, "about to emit message event: messageId=${messageChat.id}")
                    // Sends the new message together with the whole converted transcript.
                    KindlyEventManager.emitMessage(messageEvent, currentMessages)
                    Logger.log(LogLevelEnum.VERBOSE, tag, "message event emitted successfully")
                } catch (e: Exception) {
                    // Emission errors are only caught and logged, so the message stays in the list
                    // and emitMessageAddedEvent below still runs.
                    Logger.log(LogLevelEnum.ERROR, tag, "error in message event emission: ${e.message}")
                }

                // Legger til verdigheten av meldingen eller meldinger til vist
                emitMessageAddedEvent()
            } else {
                Logger.log(LogLevelEnum.DEBUG, tag, "⚠️ Duplicate message detected and handled: ${messageChat.id}")
            }
        } else {
            // A skipped echo changes nothing: the list, the UI state and both events are left
            // untouched.
            Logger.log(tag, "Ignoring socket attachment event for recent upload: ${message.id}")
            Logger.log(LogLevelEnum.VERBOSE, tag, "ignoring recent upload attachment event")
        }
    }

    /**
     * Starter typing handler hvis det ikke allereie er aktiv
     */
    internal fun typingMessage() {
        // Decides whether the typing handler may start for the queued messages. The check runs
        // inside a launched coroutine, so the caller returns before the decision. Each
        // getListUnreadMessages() call takes a fresh copy of the queue.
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
            
            val hasBotMessage = getListUnreadMessages().any { !it.isMine }
            
            // Example: while a text message is being sent and the queue holds only my own text
            // messages, processing is skipped. A single bot message, or a message with images, in
            // the queue lets it continue. The handler then starts only if no indicator is visible
            // yet.
            Logger.log(tag, "Processing conditions: isSentMessage=${isSentMessage.get()}, " +
                "hasAttachmentMessage=$hasAttachmentMessage, hasBotMessage=$hasBotMessage, " +
                "isTyping=${_typingIndicatorVisible.value}")
            
            // Only avoid processing when actively sending a user message AND no attachment or bot messages involved
            if (isSentMessage.get() && !hasAttachmentMessage && !hasBotMessage) {
                Logger.log(tag, "Message processing skipped while sending user message")
            } else if (!_typingIndicatorVisible.value) {
                Logger.log(tag, "Starting typing handler")
                handleTyping()
            } else {
                Logger.log(tag, "Already typing, message queued for display")
            }
        }
    }

    /**
     * Starts one typing cycle for the queued messages without removing them from
     * listUnreadMessages. The start goes out through TypingEventManager, whose typingEventFlow
     * this ViewModel also collects. A separate coroutine hides the indicator after the same
     * duration.
     */
    internal fun handleTyping() {
        if (listUnreadMessages.isEmpty()) {
            Logger.log(tag, "handleTyping called but no messages in queue")
            return
        }
        Logger.log(tag, "handleTyping started with ${listUnreadMessages.size} messages in queue, viewModelScope active: ${viewModelScope.isActive}")
        // Fall back to one second when no positive typing delay is set
        val duration = typingDelay.takeIf { it > 0L } ?: 1000L
        Logger.log(tag, "Emitting bot started typing with duration: ${duration}ms")
        // Example: a typingDelay of 1500 emits a 1500 ms start and hides the indicator at 1500 ms.
        // A typingDelay of 0 or below uses 1000 ms for both.
        TypingEventManager.emitBotStartedTyping(duration)
        viewModelScope.launch {
            delay(duration)
            hideTypingIndicatorViaEvent()
        }
    }

    /**
     * Callers change listMessages first and then call this. A change made without a following call
     * stays invisible on screenData until a later call republishes.
     */
    internal fun updateUIState() {
        // Always use copies to ensure Compose detects changes
        chatMutableStateFlow.value = ConversationUiState.MessagesState(listMessages.toList())
    }

    /**
     * Returns a copy, so the caller cannot change the transcript, and later changes do not show up
     * in the returned list.
     */
    fun getListMessages(): List<MessageChat> = listMessages.toList()

    /**
     * Returns the settings instance this ViewModel reads its language code from.
     */
    fun getCacheSettings(): CacheSettings = cacheSettings

    /**
     * Copy of the typing queue, taken at call time.
     */
    fun getListUnreadMessages(): List<MessageChat> = listUnreadMessages.toList()

    /**
     * Clears the typing indicator, e.g. when the app is backgrounded.
     */
    internal fun clearTypingIndicator() {
        // Goes through hideTypingIndicatorViaEvent, so any pending auto-hide timer is cancelled as
        // well.
        Logger.log(tag, "Clearing typing indicator (app backgrounded)")
        hideTypingIndicatorViaEvent()
    }

    /**
     * Sets the oEmbed data on the listed message object itself, then republishes. Only the first
     * message with a matching id is updated. A null messageID matches the first message without an
     * id, and no match leaves the state untouched.
     */
    private fun passVideoOEmbedResult(response: OEmbedData?, messageID: String?) {
        listMessages.firstOrNull { it.id == messageID }?.let {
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
        // Built with the server id, so a socket echo that arrives later with the same id is caught
        // by the ID check in isDuplicateMessage. Without a server creation time, the current time
        // is used.
        val selection = MessageChat(
            id = messageId,
            message = text,
            isMine = true,
            created = created ?: MessageTimeHelper.getISO8601StringForCurrentDate()
        )
        addMessageToList(selection)
        try {
            // The three trailing empty lists are the buttons, images and attachments slots, named
            // as such in postMessage's call. They stay empty both for this selection and for every
            // message in the conversation snapshot below.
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

    /**
     * Returns the launched Job. The ReInitial event is handled by pusherEventCollector() and is
     * lost if listener() is not collecting yet.
     */
    internal fun reInitials(): Job = viewModelScope.launch {
        pushEventSharedFlow.emit(PusherEvent.ReInitial)
    }

    /**
     * Callback variant with no error handling of its own: an exception from processReceivedMessage
     * reaches whoever invoked this callback.
     */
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

    /**
     * Same routing as connectAndSubscribeToPusher(messageData), but exceptions from
     * processReceivedMessage are caught, logged and reported through SentryHelper with the action
     * process_pusher_message, so they do not reach the caller.
     */
    private fun subscribeToChannel(messageData: MessageDataSDK) {
        Logger.log(LogLevelEnum.DEBUG, tag, "🎪 PUSHER: *** Message received from Pusher ***")
        Logger.log(LogLevelEnum.DEBUG, tag, "🎪 PUSHER: Message ID: ${messageData.id}")
        Logger.log(LogLevelEnum.DEBUG, tag, "🎪 PUSHER: Message text: '${messageData.message}'")
        Logger.log(LogLevelEnum.DEBUG, tag, "🎪 PUSHER: Message sender: ${messageData.sender}, fromBot: ${messageData.fromBot}") // Log fromBot flag
        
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

    /**
     * Two messages count as the same send when their created times are less than 30 seconds apart.
     * Example: 10:00:05.000Z and 10:00:30.000Z differ by 25000 ms and match; 10:00:05.000Z and
     * 10:00:40.000Z differ by 35000 ms and do not. A null time parses the empty string, which
     * throws, as does a time without milliseconds. Any such failure makes the pair a candidate.
     */
    private fun isDuplicateCandidate(message: MessageChat, msg: MessageChat): Boolean {
        return runCatching {
            // The Z is matched as a literal, so both times are read in the formatter's default
            // zone. Only their difference is used.
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            val date1 = formatter.parse(message.created ?: "")?.time ?: 0L
            val date2 = formatter.parse(msg.created ?: "")?.time ?: 0L
            kotlin.math.abs(date1 - date2) < 30_000 // 30 seconds window
        }.getOrDefault(true) // If date parsing fails, treat as duplicate
    }

    // ButtonGroup value tracking - stores selected option per message per answer key
    internal fun buttonGroupValues(messageId: String): androidx.compose.runtime.snapshots.SnapshotStateMap<String, String> {
        // Returns the selection map for one message, creating and storing an empty snapshot map on
        // first access. Later calls for the same message id return that same map, and Compose sees
        // writes to it.
        return buttonGroupValues.getOrPut(messageId) { mutableStateMapOf() }
    }

    /**
     * Cancels a running initialization and frees the lock at once. The cancelled job's finally
     * block then finds initializationJob null and sets the flag to false again, which changes
     * nothing.
     */
    fun cancelInitialization() {
        Logger.log(LogLevelEnum.DEBUG, "CANCEL_INIT", "🚫 cancelInitialization() called")
        initializationJob?.cancel()
        initializationJob = null
        initializationInProgress.set(false)
        Logger.log(LogLevelEnum.DEBUG, "CANCEL_INIT", "✅ Initialization cancelled and flag reset")
    }

    /**
     * Starts a fresh conversation. It replaces any running initialization, takes the
     * initializationInProgress lock, empties both message lists, hides the typing indicator and
     * shows LoadingState. If the session is already connected with a bot, it only re-subscribes.
     * Otherwise chatManager.initialize runs in initializationJob, and a start-over requested
     * meanwhile through pendingStartOver runs initializeChat again after the outcome arrives.
     */
    fun initializeChat() {

        Logger.log(
            LogLevelEnum.DEBUG,
            "INIT_CHAT",
            "🚀 initializeChat() called"
        )
        SentryHelper.addBreadcrumb("lifecycle", "initializeChat called", null)
        Logger.log(
            LogLevelEnum.DEBUG,
            "INIT_CHAT",
            "🔍 Current initialization in progress: ${initializationInProgress.get()}"
        )
        Logger.log(
            LogLevelEnum.DEBUG,
            "INIT_CHAT",
            "🔍 Current thread: ${Thread.currentThread().name}"
        )

        // Cancelling a running earlier job releases initializationInProgress here, so the check
        // below lets this call proceed; the cancelled job's finally block then leaves the flag alone.
        val previousJob = initializationJob
        if (previousJob?.isActive == true) {
            previousJob.cancel()
            initializationInProgress.set(false)
        }
        initializationJob = null
        // Use atomic compare-and-set to ensure only one initialization can proceed
        if (!initializationInProgress.compareAndSet(false, true)) {
            Logger.log(
                LogLevelEnum.WARNING,
                "INIT_CHAT",
                "⚠️ initializeChat already in progress, skipping"
            )
            return
        }
        Logger.log(
            LogLevelEnum.DEBUG,
            "INIT_CHAT",
            "✅ initializeChat lock acquired, proceeding with initialization"
        )
        // The lists are cleared only after the lock is taken, so a skipped call leaves the current
        // transcript alone.
        listMessages.clear()
        listUnreadMessages.clear()

        hideTypingIndicatorViaEvent()

        chatMutableStateFlow.value = ConversationUiState.LoadingState

        // Check if we're already initialized
        if (session.connectionState.value == KindlyConnectionState.CONNECTED
            && session.currentBot != null
        ) {
            // Already connected, just subscribe
            connectAndSubscribe()
            // The shortcut releases the lock at once and leaves initializationJob null, because no
            // initialization coroutine runs on this path.
            initializationInProgress.set(false)
            return
        }
        // Whatever the outcome, the finally block below releases the flag, unless a later call
        // has already replaced this job.
        initializationJob = viewModelScope.launch {
            try {
                // The bot key is read from CoreSDKConfig inside the coroutine on each attempt.
                val botId = MyIsolatedKoinContext.koin.get<CoreSDKConfig>().botKey
                Logger.log(
                    LogLevelEnum.DEBUG,
                    tag,
                    "🔍 ChatViewModel using bot key: $botId"
                )
                // Messages delivered during initialization go to processReceivedMessage, the same
                // path channel messages take, so they are deduplicated and shown the same way.
                val result =
                    chatManager.initialize(
                        chatBotKey = botId,
                        cacheSettings.getLanguageCode(),
                    ) { message ->
                        processReceivedMessage(message)
                    }

                result.fold(
                    onSuccess = { botResponse ->
                        // Check if job is still active before proceeding to connectAndSubscribe
                        if (!isActive) {
                            Logger.log(tag, "Initialization cancelled, not proceeding with connectAndSubscribe")
                        } else {
                            Logger.log(tag, "Initialized")

                            // On successful initialization
                            connectAndSubscribe()
                            // Example: a botTypingDuration of 1500 gives a typingDelay of 1500,
                            // while 0 makes handleTyping fall back to 1000 ms. The value is kept
                            // both here and in the store.
                            typingDelay = botResponse.botTypingDuration.toLong()
                            store.typingDelay = botResponse.botTypingDuration.toLong()

                            // Check if a start over was requested during initialization
                            if (pendingStartOver.compareAndSet(true, false)) {
                                // Use a separate launch to ensure it runs after current initialization state is cleared
                                viewModelScope.launch {
                                    // A start-over requested while initialize was running is
                                    // consumed here exactly once by compareAndSet and restarts
                                    // initialization in a new coroutine. Both error branches
                                    // repeat the check, so the request is honoured whichever
                                    // outcome arrives. If the job was cancelled before success,
                                    // the request stays pending.
                                    initializeChat()
                                }
                            }
                        }
                    },
                    onFailure = { error ->
                        chatMutableStateFlow.value = ConversationUiState.ErrorConnectionState

                        // Retry if requested during failed initialization
                        if (pendingStartOver.compareAndSet(true, false)) {
                            // A failed initialize shows ErrorConnectionState, and a server error
                            // shows ServerError with the server's text. Neither retries unless a
                            // start-over is pending.
                            viewModelScope.launch {
                                initializeChat()
                            }
                        }
                    },
                    onServerError = { errorMessage ->
                        chatMutableStateFlow.value =
                            ConversationUiState.ServerError(errorString = errorMessage)

                        // Retry if requested during server error
                        if (pendingStartOver.compareAndSet(true, false)) {
                            viewModelScope.launch {
                                initializeChat()
                            }
                        }
                    }
                )
            } finally {
                val currentJob = initializationJob
                // A null field, left by reset or cancelInitialization, also lets this coroutine
                // release the flag.
                if (currentJob == null || currentJob === coroutineContext[Job]) {
                    initializationInProgress.set(false)
                }
            }
        }
    }

    /**
     * Asks chatManager to connect and subscribe, with received messages routed to
     * processReceivedMessage.
     */
    internal fun connectAndSubscribeToPusher() {
        Logger.log(
            LogLevelEnum.VERBOSE,
            tag,
            "connectAndSubscribeToPusher method called"
        )

        Logger.log(
            tag,
            "connectAndSubscribeToPusher method called"
        )
        chatManager.connectAndSubscribeToPusher { message ->
            processReceivedMessage(message)
        }
    }

    /**
     * Subscribes to the channel prefix and four event names that equal the companion constants,
     * routing received messages to processReceivedMessage. The logging around the call only
     * records which ViewModel instance and which caller made the subscription.
     */
    internal fun subscribeToChannel() {
        Logger.log(
            LogLevelEnum.VERBOSE,
            tag,
            "subscribeToChannel method called"
        )
        Logger.log(
            tag,
            "subscribeToChannel method called"
        )
        Logger.log(
            LogLevelEnum.DEBUG,
            tag,
            "🎪 CHATVIEWMODEL INSTANCE: ${hashCode()} - subscribeToChannel called"
        )
        Logger.log(
            LogLevelEnum.DEBUG,
            tag,
            "🎪 Current thread: ${Thread.currentThread().name}"
        )
        Logger.log(
            LogLevelEnum.DEBUG,
            tag,
            "🎪 Stack trace of subscribeToChannel call:"
        )
        // Logs the first eight stack frames of the current thread to show the caller. It has no
        // effect on the subscription.
        Thread.currentThread().stackTrace.take(8).forEach { element ->
            Logger.log(
                LogLevelEnum.DEBUG,
                tag,
                "🎪   at $element"
            )
        }

        // Create unique identifier for this exact callback
        val callbackFunction: (MessageDataSDK) -> Unit = { message ->
            processReceivedMessage(message)
        }

        // A new lambda is created on each call, so its identity hash differs between calls and
        // ties a log line to one registration.
        val callbackIdentity = System.identityHashCode(callbackFunction)
        Logger.log(
            LogLevelEnum.DEBUG,
            tag,
            "🎪 CHATVIEWMODEL: ${hashCode()} - Registering callback with identity: $callbackIdentity"
        )

        Logger.log(
            LogLevelEnum.DEBUG,
            tag,
            "🎪 CHATVIEWMODEL: About to call chatManager.subscribe"
        )

        Logger.log(
            LogLevelEnum.DEBUG,
            tag,
            "🎪 CALLBACK BINDING: ViewModel ${this.hashCode()} → Callback $callbackIdentity"
        )
        chatManager.subscribe("private-chatbubble-",
            arrayOf("message", "agent_started_typing", "agent_stopped_typing", "takeover"),
            callbackFunction)

        Logger.log(
            LogLevelEnum.DEBUG,
            tag,
            "🎪 CHATVIEWMODEL: chatManager.subscribe completed"
        )
    }

    /**
     * Returns the launched Job. The MessageUpdate event goes through pushEventSharedFlow to
     * pusherEventCollector() and is lost when nothing collects.
     */
    internal fun emitMessageAddedEvent(): Job {
        return viewModelScope.launch {
            pushEventSharedFlow.emit(PusherEvent.MessageUpdate)
        }
    }

    /**
     * Resets both compliance flags in LifecycleVars and shows the banner again.
     */
    fun handleRevokeCompliance() {
        LifecycleVars.hasAcceptedCompliance = false
        LifecycleVars.hasShownComplianceBanner = false
        _showComplianceBannerFlow.value = true
    }

    fun dismissComplianceBanner() {
        _showComplianceBannerFlow.value = false
    }

    /**
     * Adds a compliance system message to the transcript. The text comes from the compliance
     * settings for the current language, then the English entry, then built-in defaults; for
     * example, language nb with no nb entry but an en entry uses the English texts. An acceptance
     * message joins the acceptance text and the revoke text with a newline; otherwise the
     * description text is used.
     */
    internal fun addComplianceSystemMessage(isAcceptance: Boolean) {
        Logger.log(LogLevelEnum.DEBUG, "ChatViewModel", "🎯 addComplianceSystemMessage called with isAcceptance=$isAcceptance")

        // Get current language from cache settings
        val currentLanguage = cacheSettings.getLanguageCode() ?: "en"
        Logger.log(LogLevelEnum.DEBUG, "ChatViewModel", "🌍 Using language code: $currentLanguage")

        // Get compliance settings
        val complianceSettings = LifecycleVars.settingsResponse?.settings?.complianceSettings

        // Get text from settings for current language, falling back to English
        val complianceTextSettings = complianceSettings?.languageSettings?.get(currentLanguage)
            ?: complianceSettings?.languageSettings?.get("en")

        Logger.log(LogLevelEnum.DEBUG, "ChatViewModel", "⚙️ Compliance settings loaded: ${if (complianceTextSettings != null) "YES" else "NO"}")

        // Prepare message text based on type
        val eventMessage = if (isAcceptance) {
            // Acceptance message: acceptanceText + "\n" + revokePermissionText
            val acceptance = complianceTextSettings?.acceptanceText ?: "Legal requirements accepted"
            val revoke = complianceTextSettings?.revokePermissionText ?: "Revoke permission"
            val message = "$acceptance\n$revoke"
            Logger.log(LogLevelEnum.DEBUG, "ChatViewModel", "📝 Creating ACCEPTANCE message: '$acceptance' + newline + '$revoke'")
            message
        } else {
            // Optional message: descriptionTextHtml
            val description = complianceTextSettings?.descriptionTextHtml ?: "We take your privacy seriously, read more about our terms and conditions."
            Logger.log(LogLevelEnum.DEBUG, "ChatViewModel", "📝 Creating OPTIONAL message: '$description'")
            description
        }

        // Set flag to true in LifecycleVars
        Logger.log(LogLevelEnum.DEBUG, "ChatViewModel", "🔒 Setting hasShownComplianceBanner = true")
        // The banner-shown flag is set before the message is added, whichever message type was
        // built.
        LifecycleVars.hasShownComplianceBanner = true

        // Create MessageChat system message
        val messageId = java.util.UUID.randomUUID().toString()
        Logger.log(LogLevelEnum.DEBUG, "ChatViewModel", "🆔 Generated message ID: $messageId")

        // chatId and sessionId both take session.chatId. The fresh random id keeps
        // addMessageToList from rejecting the message as a duplicate of a listed id.
        val systemMessage = MessageChat(
            systemDialogMessageType = no.ixvora.chatsdk.chat.sdk.data.store.entity.SystemDialogueMessageType.COMPLIANCE,
            chatId = session.chatId,
            sessionId = session.chatId,
            chatLanguageCode = currentLanguage,
            sender = "system",
            exchangeType = "system_dialogue",
            created = no.ixvora.chatsdk.chat.common.time.MessageTimeHelper.getISO8601StringForCurrentDate(),
            id = messageId,
            eventMessage = eventMessage
        )

        Logger.log(LogLevelEnum.DEBUG, "ChatViewModel", "📨 Created system message - eventMessage='$eventMessage', type=COMPLIANCE")

        // Add to message list
        Logger.log(LogLevelEnum.DEBUG, "ChatViewModel", "➕ About to call addMessageToList")
        addMessageToList(systemMessage)
        Logger.log(LogLevelEnum.DEBUG, "ChatViewModel", "✅ Message added to listMessages")

        // Trigger UI update
        Logger.log(LogLevelEnum.DEBUG, "ChatViewModel", "🔄 About to call updateUIState() to trigger UI recomposition")
        updateUIState()
        Logger.log(LogLevelEnum.DEBUG, "ChatViewModel", "✅ UI state updated, listMessages size: ${listMessages.size}")

        Logger.log(LogLevelEnum.DEBUG, "ChatViewModel", "✅ addComplianceSystemMessage completed")
    }


    /**
     * The caller's stack is logged synchronously, while chatManager.unSubscribe runs in a launched
     * coroutine, so this returns before the unsubscribe finishes.
     */
    internal fun unSubscribe() {
        Logger.log(LogLevelEnum.DEBUG, "CHAT_VIEW_UNSUB", "🚫 unSubscribe() called - unsubscribing from channel")
        Logger.log(LogLevelEnum.DEBUG, "CHAT_VIEW_UNSUB", "🔍 Current thread: ${Thread.currentThread().name}")
        Logger.log(LogLevelEnum.DEBUG, "CHAT_VIEW_UNSUB", "🔍 Stack trace of unSubscribe() call:")
        Thread.currentThread().stackTrace.take(8).forEachIndexed { index, element ->
            Logger.log(LogLevelEnum.DEBUG, "CHAT_VIEW_UNSUB", "🔍   [$index] $element")
        }
        
        viewModelScope.launch {
            Logger.log(LogLevelEnum.DEBUG, "CHAT_VIEW_UNSUB", "📤 About to call chatManager.unSubscribe")
            chatManager.unSubscribe("private-chatbubble-")
            Logger.log(LogLevelEnum.DEBUG, "CHAT_VIEW_UNSUB", "✅ chatManager.unSubscribe completed")
        }
    }

    /**
     * Launches chatManager.disconnect and returns without waiting for it.
     */
    internal fun disconnect() {
        viewModelScope.launch {
            chatManager.disconnect()
        }
    }

    /**
     * Appends the message unless a listed message already has the same id; a null id matches
     * another null id. It does not publish, so callers follow it with updateUIState.
     */
    internal fun addMessageToList(message: MessageChat) {
        Logger.log(LogLevelEnum.VERBOSE, tag, "addMessageToList adding message with ID: ${message.id}")
        Logger.log(LogLevelEnum.VERBOSE, tag, "addMessageToList message imageCarousel size: ${message.imageCarousel?.size ?: 0}")
        Logger.log(LogLevelEnum.VERBOSE, tag, "addMessageToList current listMessages size: ${listMessages.size}")

        // Check for duplicate by ID to prevent duplicates
        val existingMessagesWithSameId = listMessages.count { it.id == message.id }
        if (existingMessagesWithSameId > 0) {
            Logger.log(LogLevelEnum.VERBOSE, tag, "addMessageToList message ID ${message.id} already exists $existingMessagesWithSameId times, skipping add")
            Logger.log(LogLevelEnum.WARNING, tag, "Prevented duplicate message add: ${message.id}")
            return
        }

        // Look for an existing message with the same ID
        val existingIndex = listMessages.indexOfFirst { it.id == message.id }

        if (existingIndex >= 0) {
            // If the message exists and has the same typing status, don't update
            if (listMessages[existingIndex].typing != message.typing) {
                Logger.log(LogLevelEnum.VERBOSE, tag, "addMessageToList updating existing message at index $existingIndex")
                listMessages[existingIndex] = message
            } else {
                Logger.log(LogLevelEnum.VERBOSE, tag, "addMessageToList message already exists and no change needed")
            }
        } else {
            Logger.log(LogLevelEnum.VERBOSE, tag, "addMessageToList adding new message to end of list")
            listMessages.add(message)
        }

        Logger.log(LogLevelEnum.VERBOSE, tag, "addMessageToList final listMessages size: ${listMessages.size}")
        listMessages.forEachIndexed { index, msg ->
            Logger.log(LogLevelEnum.VERBOSE, tag, "addMessageToList message[$index] ID: ${msg.id}, imageCarousel size: ${msg.imageCarousel?.size ?: 0}")
        }

    }

    /**
     * Posts without extra context and returns the same Deferred as postMessage.
     */
    fun sendMessage(message: String) = postMessage(message)

    // Message Sent
    fun postMessage(
        message: String,
        newContext: Map<String, String>? = null
    ): Deferred<MessageChat> {
        // The returned Deferred completes with the message carrying the server id. It fails with
        // InvalidData, ChatNotConnected or ApiError(-1, text), and after a network failure its
        // outcome is left to postMessageRetry.
        val deferred = CompletableDeferred<MessageChat>()

        // Validate input
        val trimmedMessage = message.trim()
        // Example: "  hi  " is sent as "hi", while "   " trims to empty and fails with InvalidData
        // before anything is shown.
        if (trimmedMessage.isEmpty()) {
            deferred.completeExceptionally(KindlySDKError.InvalidData)
            return deferred
        }

        // Pre-check: verify chat is connected before doing anything
        if (session.connectionState.value
            != KindlyConnectionState.CONNECTED
        ) {
            Logger.log(
                LogLevelEnum.ERROR,
                tag,
                "⚠️ postMessage called but chat is not connected (state=${session.connectionState.value})"
            )
            // Nothing is added to the list when the chat is not connected, so no pending message
            // appears.
            deferred.completeExceptionally(KindlySDKError.ChatNotConnected)
            return deferred
        }

        SentryHelper.addBreadcrumb(
            category = "action",
            message = "postMessage called",
            null,
            data = mapOf("message_length" to trimmedMessage.length.toString())
        )

        // Generate temporary UUID for deduplication between /latest and POST /message responses
        val tempUUID = UUID.randomUUID().toString()

        // Create message
        val me = MessageChat(
            message = trimmedMessage,
            isMine = true,
            context = newContext,
            temporaryUUID = tempUUID
        )

        // me has no id and carries tempUUID only as temporaryUUID; it is what goes to the server.
        // Only displayMessage below uses tempUUID as its id, and the success path finds the entry
        // to replace by that id.
        isSentMessage.set(true)

        // Display copy with the temporary id and the current timestamp
        val displayMessage = me.copy(
            created = MessageTimeHelper.getISO8601StringForCurrentDate(),
            id = tempUUID
        )

        // Add message to list
        addMessageToList(displayMessage)

        // ── Fire SDK event for user's sent message ──────────────────────────
        try {
            // The user event is sent with the temporary id, before any server id exists. The
            // transcript sent with it already includes displayMessage.
            val userSdkMessage = KindlyEventMessage(
                id = displayMessage.id ?: "",
                chatId = displayMessage.chatId,
                message = displayMessage.message,
                sender = KindlyEventMessageSender.USER,
                null,
                isMine = true,
                null,
                videoSource = displayMessage.videoSource,
                null,
                buttons = emptyList(),
                imageCarousel = emptyList(),
                attachments = emptyList(),
            )
            val allSdkMessages = listMessages.map { msg ->
                KindlyEventMessage(
                    id = msg.id ?: "",
                    chatId = msg.chatId,
                    message = msg.message,
                    sender = if (msg.isMine) KindlyEventMessageSender.USER else KindlyEventMessageSender.BOT,
                    null,
                    isMine = msg.isMine,
                    null,
                    videoSource = msg.videoSource,
                    null,
                    buttons = msg.buttons.map { btn ->
                        KindlyEventButton(
                            id = btn.id ?: "",
                            buttonType = btn.buttonType ?: "",
                            label = btn.label ?: "",
                            value = btn.value ?: "",
                            index = btn.index ?: 0,
                            clicked = btn.clicked,
                            context = btn.context,
                        )
                    },
                    imageCarousel = msg.imageCarousel?.map { img ->
                        KindlyEventImage(
                            imageUrl = img.imageUrl ?: "",
                            altText = img.altText,
                            id = img.id,
                        )
                    } ?: emptyList(),
                    attachments = msg.attachments.map { att ->
                        KindlyEventAttachment(
                            id = att,
                            name = "",
                            format = "",
                            status = "",
                            sender = "",
                            storagePath = "",
                        )
                    },
                )
            }
            Logger.log(LogLevelEnum.VERBOSE, tag, "about to emit user message event: messageId=${displayMessage.id}")
            KindlyEventManager.emitMessage(message = userSdkMessage, allMessages = allSdkMessages)
            Logger.log(LogLevelEnum.VERBOSE, tag, "user message event emitted successfully")
        } catch (e: Exception) {
            // A failing emission is only logged, so the message stays shown and the send below
            // still happens.
            ExceptionLogger.log(
                e,
                StringBuilder("error in user message event emission: "),
                Logger,
                LogLevelEnum.ERROR,
                tag
            )
        }
        // ────────────────────────────────────────────────────────────────────

        // Emit MESSAGE_ADDED event
        emitMessageAddedEvent()

        // The temp message is visible from here on, before the network call starts.
        updateUIState()

        Logger.log(tag, "postMessage isSentMessage = ${!isSentMessage.get()} isTyping = ${_typingIndicatorVisible.value}")

        // Send the message to the server
        viewModelScope.launch {
            // On success the temp entry is reconciled with the server id. On failure
            // postMessageRetry takes over with the same Deferred. On a server error the caller
            // receives ApiError.
            chatManager.postMessage(me).fold(
                onSuccess = { value ->
                    Logger.log(LogLevelEnum.DEBUG, tag, "📬 POST /message response received: serverId=${value.id}, created=${value.created}")
                    Logger.log(LogLevelEnum.DEBUG, tag, "📬 Looking for tempId=$tempUUID or serverId=${value.id} in current messages")
                    Logger.log(LogLevelEnum.DEBUG, tag, "📬 Current message count: ${listMessages.size}")

                    // Store server-ID → tempUUID mapping for dedup
                    messageIdMappings[value.id] = tempUUID

                    // Delegate event processing to a coroutine
                    viewModelScope.launch {
                        // CleanupMessageIdMapping gets this ViewModel and the server reply in its
                        // own coroutine, so the reconciliation below does not wait for it.
                        CleanupMessageIdMapping(this@ChatViewModel, value).execute()
                    }

                    // Smarter deduplication: Check if server response already received
                    val serverMessageIndex = listMessages.indexOfFirst { it.id == value.id }

                    if (serverMessageIndex >= 0) {
                        // Server message already in list, drop any leftover temporary message
                        Logger.log(LogLevelEnum.DEBUG, tag, "📬 ✅ Server message already exists at index $serverMessageIndex (ID: ${value.id})")
                        Logger.log(LogLevelEnum.DEBUG, tag, "📬 This means /latest returned BEFORE POST response (race condition handled by processReceivedMessage)")

                        // Find any temporary message and remove it
                        val temporaryIndex = listMessages.indexOfFirst { it.id == tempUUID }
                        // The server copy is already listed because its echo was appended before
                        // this reply. Example: with [temp, server] and both ids present, temp is
                        // removed, leaving [server]. If isDuplicateMessage had already renamed the
                        // temp entry, no entry has the temp id and nothing is removed.
                        if (temporaryIndex >= 0 && temporaryIndex != serverMessageIndex) {
                            Logger.log(LogLevelEnum.DEBUG, tag, "📬 Found leftover temporary message at index $temporaryIndex, removing it")

                            // Remove the temporary message
                            listMessages.removeAt(temporaryIndex)
                            Logger.log(tag, "Removed temporary message (ID: $tempUUID)")
                        } else {
                            Logger.log(LogLevelEnum.DEBUG, tag, "📬 No leftover temporary message found (already replaced by /latest handler)")
                        }

                        // Prefers the listed server copy, and falls back to displayMessage with
                        // the server id and time if none is found.
                        val fullMessage = listMessages.find { it.id == value.id }
                            ?: displayMessage.copy(id = value.id, created = value.created)
                        // Server message already handled (replaced/skipped) — mark complete
                        Logger.log(tag, "postMessage ${listMessages}")
                        isSentMessage.set(false)
                        Logger.log(tag, "postMessage $value")
                        MetricsService.trackChatMessage("sent", "text", "user")
                        emitMessageAddedEvent()
                        updateUIState()
                        deferred.complete(fullMessage)
                    } else {
                        // Normal flow: Replace temporary message with server message
                        Logger.log(LogLevelEnum.DEBUG, tag, "📬 Normal flow: replacing temporary with server message")
                        // Normal order: the reply came before any echo. The temp entry is removed
                        // and the server version is inserted at the same index, so the message
                        // keeps its place; for example, [a, temp, b] becomes [a, server, b].
                        val temporaryIndex = listMessages.indexOfFirst { it.id == tempUUID }

                        val fullMessage = displayMessage.copy(
                            // Update the message with values from the server response
                            id = value.id,
                            created = value.created
                        )

                        // If the temp entry is missing, nothing is inserted, yet the Deferred
                        // still completes with fullMessage.
                        if (temporaryIndex >= 0) {
                            // Replace the temporary message with the real one
                            listMessages.removeAt(temporaryIndex)
                            listMessages.add(temporaryIndex, fullMessage)
                            Logger.log(tag, "Replaced temporary message (ID: $tempUUID) with real message (ID: ${value.id})")
                        } else {
                            // Temporary message not found (edge case)
                            Logger.log(LogLevelEnum.WARNING, tag, "Could not find temporary message to replace: $tempUUID (this might be OK if /latest already updated it)")
                        }

                        Logger.log(tag, "postMessage $listMessages")

                        isSentMessage.set(false)
                        Logger.log(tag, "postMessage $value")
                        MetricsService.trackChatMessage("sent", "text", "user")

                        // Emit MESSAGE_ADDED event
                        emitMessageAddedEvent()
                        updateUIState()

                        deferred.complete(fullMessage)
                    }
                },
                onFailure = { error ->
                    ExceptionLogger.log(
                        error,
                        StringBuilder("Failed to send message: "),
                        Logger,
                        LogLevelEnum.ERROR,
                        tag
                    )
                    isSentMessage.set(false)
                    // Long retry window after background resume
                    val maxRetries = if (LifecycleVars.wasBackgroundedRecently()) 30 else 2

                    viewModelScope.launch {
                        // The deferred is passed on, so postMessageRetry decides the caller's outcome
                        // on this path. The app gets 30 attempts after a recent background resume,
                        // otherwise 2.
                        postMessageRetry(maxRetries, error, deferred, tempUUID, trimmedMessage)
                    }
                },
                onServerError = { errorMessage ->
                    Logger.log(LogLevelEnum.ERROR, tag, "Server error while sending message: $errorMessage")
                    isSentMessage.set(false)
                    viewModelScope.launch {
                        // A server error leaves the temp message in the list, passes the text to
                        // reportServerError in its own coroutine, and fails the Deferred with
                        // ApiError code -1.
                        reportServerError(errorMessage)
                    }
                    updateUIState()
                    deferred.completeExceptionally(KindlySDKError.ApiError(-1, errorMessage))
                }
            )
        }

        // Returned right away; callers await it for the outcome of the launched request.
        return deferred
    }

    /**
     * Fetches oEmbed data on Dispatchers.IO and wraps the outcome in Kotlin's Result. Failures and
     * server errors also notify the UI through their emitters in separate coroutines, while the
     * Deferred itself carries only the exception. Any thrown exception also becomes
     * Result.failure.
     */
    fun getEmbedVideoSource(videoUrlStr: String): Deferred<Result<OEmbedData>> {
        return viewModelScope.async(Dispatchers.IO) {
            try {
                when (val result = chatManager.getEmbedData(videoUrlStr)) {
                    is KindlyResult.Success -> {
                        // runCatching turns an exception from reading result.data into
                        // Result.failure, so the async does not fail.
                        runCatching { result.data }.fold(
                            onSuccess = { Result.success(it) },
                            onFailure = { Result.failure(it) }
                        )
                    }

                    is KindlyResult.Failure -> {
                        viewModelScope.launch {
                            EmbedVideoSendErrorEmitter(this@ChatViewModel).emit()
                        }
                        Result.failure(result.exception)
                    }

                    is KindlyResult.ServerError -> {
                        viewModelScope.launch {
                            EmbedVideoServerErrorEmitter(this@ChatViewModel, result).emit()
                        }
                        Result.failure(Exception(result.error))
                    }

                    else -> {
                        // Any other subtype of the result yields a generic failure with no UI
                        // notification.
                        Result.failure(Exception("Unknown error"))
                    }
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * onResult receives true only on success. Both failure kinds pass false and then trigger their
     * error emitter in a separate coroutine.
     */
    fun submitContactDetails(
        contactType: String,
        value: String,
        buttons: List<ButtonChat>,
        onResult: (Boolean) -> Unit
    ) {
        viewModelScope.launch {
            chatManager.submitContactDetails(contactType, value, buttons).fold(
                onSuccess = { onResult(true) },
                onFailure = {
                    onResult(false)
                    viewModelScope.launch {
                        MessageSendErrorEmitter(this@ChatViewModel).emit()
                    }
                },
                onServerError = { message ->
                    onResult(false)
                    viewModelScope.launch {
                        ServerErrorEmitter(this@ChatViewModel, message).emit()
                    }
                }
            )
        }
    }

    /**
     * Sends a button click to the backend. Only quick-reply buttons are deduplicated and, on
     * success, echoed into the transcript through confirmQuickReplySelection. Other buttons are
     * sent on every tap.
     */
    fun buttonClick(message: MessageChat, button: ButtonChat, newContext: Map<String, String>? = null) {
        SentryHelper.addBreadcrumb("action", "buttonClick called", null, mapOf(
            "button_id" to (button.id ?: "unknown"),
            "button_label" to (button.label ?: "unknown")
        ))

        // Quick-reply taps are deduplicated per message, button and value so a repeated tap
        // does not send the same reply twice. On a successful send the server id and
        // creation time confirm the selection in the transcript.
        val isQuickReply = button.buttonType == "quick_reply"
        // Example: on message m1, a button with no id, labelled Yes, with value yes gives the key
        // m1#Yes#yes. A second tap on it is ignored while the key is held.
        val quickReplyKey = "${message.id}#${button.id ?: button.label}#${button.value}"
        if (isQuickReply && !submittedQuickReplies.add(quickReplyKey)) {
            Logger.log(LogLevelEnum.DEBUG, tag, "Ignoring repeat quick-reply tap: $quickReplyKey")
            return
        }

        viewModelScope.launch {
            chatManager.buttonClick(message, button, newContext).fold(
                onSuccess = {
                    Logger.log(tag, "buttonClick $it")
                    val id = it.id
                    val value = button.value
                    if (isQuickReply && !id.isNullOrBlank() && !value.isNullOrBlank()) {
                        // The reply is shown only when the server returned a non-blank id and the
                        // button has a non-blank value. The value, not the label, becomes the
                        // message text.
                        confirmQuickReplySelection(id, value, it.created)
                    }
                },
                onFailure = {
                    // Failed before a confirmed send — allow the user to retry.
                    if (isQuickReply) submittedQuickReplies.remove(quickReplyKey)
                    viewModelScope.launch {
                        buttonClickMessageSendError(this@ChatViewModel)
                    }
                },
                onServerError = {
                    if (isQuickReply) submittedQuickReplies.remove(quickReplyKey)
                    viewModelScope.launch {
                        buttonClickServerError(this@ChatViewModel, it)
                    }
                }
            )
        }
    }

    /**
     * Marks as clicked every button in the transcript whose id equals the given button's id,
     * changing the button objects in place, then republishes. Example: a button with a null id
     * matches every listed button whose id is also null.
     */
    fun buttonClicked(button: ButtonChat) {
        listMessages.map { message ->
            message.buttons.map {
                if (it.id == button.id) {
                    it.clicked = true
                }
            }
        }
        updateUIState()
    }

    /**
     * Calls the host handover callback if one is set.
     */
    fun handoverClick() {
        callbackHandover?.callHandover()
    }

    /**
     * Leave the handover queue.
     */
    fun leaveHandoverQueue() {
        viewModelScope.launch {
            try {
                // await rethrows a failure of the deferred request, so it is caught below, logged
                // and reported through SentryHelper.
                chatManager.leaveHandoverQueue().await()
                Logger.log(tag, "leaveHandoverQueue success")
            } catch (e: Exception) {
                Logger.log(tag, "leaveHandoverQueue failed: ${e.message}")
                SentryHelper.reportError(e, tags = mapOf("action" to "leave_handover_queue"))
            }
        }
    }

    /**
     * End handover.
     */
    fun endHandover() {
        viewModelScope.launch {
            try {
                chatManager.endHandover().await()
                Logger.log(tag, "endHandover success")
            } catch (e: Exception) {
                Logger.log(tag, "endHandover failed: ${e.message}")
                SentryHelper.reportError(e, tags = mapOf("action" to "end_handover"))
            }
        }
    }

    /**
     * Uploads a gallery file for the given exchange and shows the resulting message. Attachment
     * ids are tracked from the moment they are known, so processReceivedMessage skips the socket
     * echo of the upload. The local copy is added only when no matching message of mine is already
     * listed. Any failure switches the screen to MessageSentErrorState.
     */
    fun onReceivedUriFromGallery(
        uri: Uri,
        exchangeId: String
    ) {
        Logger.log(tag, "onReceivedUriFromGallery: Starting upload for URI: $uri, exchangeId: $exchangeId")
        viewModelScope.launch {
            try {
                // isSentMessage is held for 100 ms and released before the upload starts, so the
                // upload itself runs with the flag false.
                isSentMessage.set(true)
                delay(100)
                isSentMessage.set(false)
                
                // onAttachmentCreated fires before the full result, so an echo that arrives during
                // the upload can already be filtered.
                chatManager.uploadFile(uri, exchangeId, onAttachmentCreated = { attachmentId ->
                    // Track attachment ID as soon as it is available (before full result)
                    recentUploadIds.add(attachmentId)
                    Logger.log(tag, "onReceivedUriFromGallery: Early tracking attachment ID: $attachmentId")
                }).fold({ resultMessage ->
                    MetricsService.sendEvent(
                        MetricKeys.ATTACHMENT_UPLOAD,
                        labels = mapOf("status" to "completed", "source" to "gallery")
                    )
                    Logger.log(tag, "onReceivedUriFromGallery: Upload successful, result: $resultMessage")
                    Logger.log(tag, "onReceivedUriFromGallery: Result imageCarousel size: ${resultMessage.imageCarousel?.size ?: 0}")
                    
                    // Also track any attachment IDs from resultMessage that are not tracked yet
                    resultMessage.imageCarousel?.forEach { attachment ->
                        attachment.id?.let { attachmentId ->
                            if (!recentUploadIds.contains(attachmentId)) {
                                recentUploadIds.add(attachmentId)
                                Logger.log(tag, "onReceivedUriFromGallery: Additional tracking attachment ID: $attachmentId")
                            }
                        }
                    }
                    
                    // Check if another message of the current user with the same attachment IDs
                    // (or, without attachment IDs, the same content) is already in the list
                    val newAttachmentIds = resultMessage.imageCarousel?.mapNotNull { it.id }?.toSet() ?: emptySet()
                    // Example: result images {x} count as present when a listed message of mine
                    // with a different id has {x, y}. Without image ids, the same non-empty text
                    // counts instead. A listed message with the result's own id is not considered
                    // here.
                    val messageExists = listMessages.any { 
                        if (it.isMine && it.id != resultMessage.id) {
                            if (newAttachmentIds.isNotEmpty()) {
                                val existingAttachmentIds = it.imageCarousel?.mapNotNull { attachment -> attachment.id }?.toSet() ?: emptySet()
                                val intersection = existingAttachmentIds.intersect(newAttachmentIds)
                                intersection.isNotEmpty()
                            } else {
                                // Without attachment IDs, compare by message content
                                !resultMessage.message.isNullOrEmpty() &&
                                it.message == resultMessage.message
                            }
                        } else {
                            false
                        }
                    }
                    
                    // When a copy is already present, nothing is added and no event is sent, but
                    // the result is still passed to RemoveGalleryUploadIds below.
                    if (messageExists) {
                        Logger.log(tag, "onReceivedUriFromGallery: Server message already in list, skipping local add")
                    } else {
                        // Add message to list and emit event
                        addMessageToList(resultMessage)

                        emitMessageAddedEvent()
                        updateUIState()
                        Logger.log(tag, "onReceivedUriFromGallery: Upload message added to UI")
                    }

                    viewModelScope.launch {
                        // Runs in both branches with the result message, in its own coroutine.
                        RemoveGalleryUploadIds(resultMessage, this@ChatViewModel).execute()
                    }
                }, { exception ->
                    // Handle upload failure
                    Logger.log(
                        LogLevelEnum.ERROR,
                        tag,
                        "onReceivedUriFromGallery: Upload failed with exception: ${exception.message}"
                    )
                    exception.printStackTrace()
                    // An upload failure replaces the screen state with MessageSentErrorState; the
                    // list itself is unchanged.
                    chatMutableStateFlow.value = ConversationUiState.MessageSentErrorState
                })
            } catch (e: Exception) {
                ExceptionLogger.log(e, StringBuilder("onReceivedUriFromGallery: Unexpected exception: "), Logger, LogLevelEnum.ERROR, tag)
                SentryHelper.reportError(e, tags = mapOf("action" to "gallery_upload"))
                chatMutableStateFlow.value = ConversationUiState.MessageSentErrorState
            }
        }
    }

    /**
     * Fetch latest messages with delay
     */
    internal fun fetchLatestMessagesDelayed(delayMs: Long) {
        // The delay and the fetch are delegated to DelayedMessageFetcher in a launched coroutine,
        // so this returns at once.
        viewModelScope.launch {
            DelayedMessageFetcher(delayMs, this@ChatViewModel).fetch()
        }
    }

    /**
     * Reports a started metric before the request, then a completed or failed metric afterwards.
     * On success the state carries Action.OpenFile with the file path, next to a fresh copy of the
     * transcript; clearAction removes that action again.
     */
    fun downloadFile(url: String) {
            MetricsService.sendEvent(
                MetricKeys.ATTACHMENT_DOWNLOAD,
                labels = mapOf("status" to "started", "source" to "file_attachment")
            )
        viewModelScope.launch {
            chatManager.downloadFile(url).fold({ filePath ->
                MetricsService.sendEvent(
                    MetricKeys.ATTACHMENT_DOWNLOAD,
                    labels = mapOf("status" to "completed", "source" to "file_attachment")
                )
                chatMutableStateFlow.value = ConversationUiState.MessagesState(
                    messageListType = listMessages.toList(),
                    action = Action.OpenFile(filePath)
                )
            }, { exception ->
                // TODO: Handle error when file download fails
                MetricsService.sendEvent(
                    MetricKeys.ATTACHMENT_DOWNLOAD,
                    labels = mapOf("status" to "failed", "source" to "file_attachment")
                )
            })
        }
    }

    /**
     * Error kinds for the UI: a failed send with no details, or a server error with its text.
     */
    sealed class ErrorEvent {
        object MessageSendError : ErrorEvent()
        data class ServerError(val error: String) : ErrorEvent()
    }

    /**
     * Commands for pusherEventCollector(). ConnectAndSubscribe, ReInitial, MessageUpdate and
     * Disconnect are emitted by connectAndSubscribe, reInitials, emitMessageAddedEvent and reset
     * respectively. ServerError carries the server's text.
     */
    sealed class PusherEvent {
        object ReInitial : PusherEvent()
        object Connect : PusherEvent()
        object Disconnect : PusherEvent()
        object Subscribe : PusherEvent()
        object UnSubscribe : PusherEvent()
        object MessageSendError : PusherEvent()
        object ConnectAndSubscribe : PusherEvent()
        object MessageUpdate : PusherEvent()
        data class ServerError(val error: String) : PusherEvent()
    }


    /**
     * Republishes the current transcript with a null action, so a consumed action such as OpenFile
     * is no longer part of the state.
     */
    fun clearAction() {
        chatMutableStateFlow.value = ConversationUiState.MessagesState(listMessages.toList(), null)
    }
    /**
     * Force reinitialize the ViewModel
     */
    fun forceReinitialize() {
        Logger.log(tag, "Force reinitializing ChatViewModel")
        // reset cancels any running job and frees initializationInProgress first, so the
        // initializeChat that follows can take the lock.
        reset()
        initializeChat()
    }

    /**
     * Switch the UI to the closing state
     */
    fun setClosingState() {
        Logger.log(LogLevelEnum.DEBUG, "CHAT_VIEW_STATE", "\uD83D\uDD04 Setting UI state to ClosingState")
        SentryHelper.addBreadcrumb(
            "cancel_flow",
            "ChatViewModel.setClosingState() - UI transitioning to ClosingState",
            null,
        )
        // Replaces the screen state outright while the message list stays as it is. The next
        // updateUIState call leaves ClosingState again.
        chatMutableStateFlow.value = ConversationUiState.ClosingState
    }

    /**
     * Clear the ViewModel state for fresh initialization
     */
    @Synchronized
    fun reset() {
        // Brings the ViewModel back to its start state. It cancels initialization and the typing
        // timer, frees the lock, empties the lists and upload tracking, clears the session's
        // messages and shows LoadingState. @Synchronized makes concurrent reset calls on this
        // instance run one after another.
        Logger.log(LogLevelEnum.DEBUG, "CHAT_VIEW_RESET", "\uD83D\uDD04 reset() called - Resetting ChatViewModel to fresh state")
        SentryHelper.addBreadcrumb(
            "cancel_flow",
            "ChatViewModel.reset() called",
            null,
            mapOf(
                "currentUiState" to chatMutableStateFlow.value.javaClass.simpleName,
                "initializationInProgress" to initializationInProgress.get().toString(),
                "messageCount" to listMessages.size.toString(),
                "thread" to Thread.currentThread().name
            )
        )
        Logger.log(LogLevelEnum.DEBUG, "CHAT_VIEW_RESET", "\uD83D\uDD0D Current initialization in progress: ${initializationInProgress.get()}")
        Logger.log(LogLevelEnum.DEBUG, "CHAT_VIEW_RESET", "\uD83D\uDD0D Current thread: ${Thread.currentThread().name}")
        // Log the stack trace to see who called reset
        Logger.log(LogLevelEnum.DEBUG, "CHAT_VIEW_RESET", "\uD83D\uDD0D Stack trace of reset() call:")
        Thread.currentThread().stackTrace.take(10).forEachIndexed { index, element ->
            Logger.log(LogLevelEnum.DEBUG, "CHAT_VIEW_RESET", "\uD83D\uDD0D   [$index] $element")
        }

        // Cancel any ongoing initialization
        initializationJob?.cancel()
        initializationJob = null

        // Cancel typing timer
        typingEventTimer?.cancel()
        typingEventTimer = null

        // Clear state
        initializationInProgress.set(false)
        _typingIndicatorVisible.value = false

        // Clear message state
        isSentMessage.set(false)
        // Clearing isSentMessage here means a send still in flight no longer holds back
        // typingMessage.
        listMessages.clear()
        listUnreadMessages.clear()
        recentUploadIds.clear()
        recentUploadMessageIds.clear()

        // Reset session
        session.clearMessages()

        // Sets the typing delay to 1000 ms until the next successful initialize stores the bot's
        // value.
        typingDelay = 1000L

        // Set initial loading state
        chatMutableStateFlow.value =
            ConversationUiState.LoadingState

        viewModelScope.launch {
            // With DROP_OLDEST, tryEmit always succeeds. The Disconnect event reaches
            // pusherEventCollector() only while listener() is collecting.
            pushEventSharedFlow.tryEmit(PusherEvent.Disconnect)
        }

        Logger.log(LogLevelEnum.DEBUG, "CHAT_VIEW_RESET", "\u2705 ChatViewModel reset complete")
    }
    /**
     * Channel prefix and event names. subscribeToChannel and unSubscribe pass the same strings as
     * literals.
     */
    companion object {
        const val EVENT_MESSAGE = "message"
        const val EVENT_START_TYPING = "agent_started_typing"
        const val EVENT_STOP_TYPING = "agent_stopped_typing"
        const val CHANNEL_BUBBLE = "private-chatbubble-"
        const val TAKEOVER = "takeover"
    }

}
