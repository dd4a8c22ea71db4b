package no.ixvora.chatsdk.chat.presentation.chat

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.common.CallbackHandover
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.chat.core.NetworkMonitor
import no.ixvora.chatsdk.chat.core.SDKDependencies
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.domain.cache.CacheSettings
import no.ixvora.chatsdk.chat.domain.cache.SettingsEventsFlow
import no.ixvora.chatsdk.chat.models.TypingEvent
import no.ixvora.chatsdk.chat.models.TypingEventManager
import no.ixvora.chatsdk.chat.models.TypingEventType
import no.ixvora.chatsdk.chat.presentation.statusbar.StatusBarViewModel
import no.ixvora.chatsdk.chat.sdk.data.api.AuthGenerator
import no.ixvora.chatsdk.chat.sdk.data.api.NetworkCalls
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.data.store.LocalDataStore
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager

class ChatViewModel(
    internal val chatManager: ChatManager,
    private val settingsCache: SettingsEventsFlow,
    private var cacheSettings: CacheSettings,
    private val store: LocalDataStore,
    private val networkCalls: NetworkCalls,
    internal val session: Session = SDKDependencies.getSession(),
    private val statusBarViewModel: StatusBarViewModel = SDKDependencies.getStatusBarViewModel(),
    private val networkMonitor: NetworkMonitor = SDKDependencies.getNetworkMonitor()

) : ViewModel() {
    val tag = LoggerEnum("ChatViewModel")

    private val chatMutableStateFlow: MutableStateFlow<ConversationUiState> =
        MutableStateFlow(ConversationUiState.LoadingState)

    val screenData: StateFlow<ConversationUiState> = chatMutableStateFlow

    /**
     * No replay and no buffer: emit suspends until every current collector has taken the event,
     * and events emitted with no collector are lost.
     */
    private val _errorEventFlow = MutableSharedFlow<ErrorEvent>()
    val errorEventFlow = _errorEventFlow.asSharedFlow()

    private val _showComplianceBannerFlow = MutableStateFlow(false)
    val showComplianceBannerFlow = _showComplianceBannerFlow.asStateFlow()

    /**
     * Each single call on these lists is locked, but iterating them or doing check-then-act across
     * calls still needs synchronized on the list itself.
     */
    private val listMessages: MutableList<MessageChat> =
        Collections.synchronizedList(ArrayDeque<MessageChat>())
    private val listUnreadMessages: MutableList<MessageChat> =
        Collections.synchronizedList(ArrayDeque<MessageChat>())

    private var typingDelay: Long = 0L

    // Typing indicator state and timer management
    private val _typingIndicatorVisible = MutableStateFlow(false)
    val typingIndicatorVisible = _typingIndicatorVisible.asStateFlow()

    /**
     * Same rule as the error flow: with no replay, events emitted before a collector subscribes
     * are dropped.
     */
    private val pushEventSharedFlow = MutableSharedFlow<PusherEvent>()
    private val isSentMessage = AtomicBoolean(false)

    private val authGenerator: AuthGenerator = SDKDependencies.getAuthGenerator()
    private var callbackHandover: CallbackHandover? = null

    private val recentUploadIds = mutableSetOf<String>()

    private val recentUploadMessageIds = mutableSetOf<String>()

    private val messageIdMappings = mutableMapOf<String, String>()

    private val submittedQuickReplies = mutableSetOf<String>()

    // Button selections keyed by message id, then by group key
    private val buttonGroupValues = mutableStateMapOf<String, SnapshotStateMap<String, String>>()

    // Flag to prevent overlapping initialization calls
    private val initializationInProgress = AtomicBoolean(false)
    private var initializationJob: Job? = null

    private val pendingStartOver = AtomicBoolean(false)

    private var typingEventTimer: Job? = null

    /**
     * Every observer below is launched in viewModelScope, so all collectors stop when the
     * ViewModel is cleared.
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
     * Observes Pusher WebSocket connection state (connected, disconnected, error).
     * Updates StatusBarViewModel to show warning status when disconnected.
     * Only shows failure banner when network is also available (to avoid conflicts with offline status).
     */
    private fun observePusherConnectionState() {
        viewModelScope.launch {
            chatManager.pusherConnectionStateFlow
                .collect { state ->
                    chatManager.chatSDKLog(
                        "Pusher connection state changed: $state",
                        LogLevelEnum.DEBUG,
                        tag
                    )

                    // Pusher state reaches the status bar only while the socket is still
                    // connecting or the bar is not in AGENT status, so a Pusher update cannot
                    // overwrite an agent-owned status.
                    if (uiState.socketConnectionStatus == SocketStatus.CONNECTING || statusBarViewModel.currentStatus.value != ConnectionStatus.AGENT) {
                        statusBarViewModel.setPusherConnectionState(state)
                    } else {
                        chatManager.chatSDKLog(
                            "Skipping Pusher state while agent-owned: $state",
                            LogLevelEnum.INFO,
                            tag
                        )
                    }

                    // Show failure banner only when network is available
                    val isNetworkAvailable = networkMonitor.isNetworkAvailable.first()
                    // Network availability is sampled once per Pusher state with first(), so the
                    // banner choice uses the value current at that moment and does not react to
                    // later network changes.
                    when (state) {
                        is PusherConnectionState.Failed -> {
                            // While offline the banner is hidden rather than replaced, leaving the
                            // offline status as the only signal shown.
                            if (isNetworkAvailable) {
                                _errorEventFlow.emit(ShowBanner("Connection Failed"))
                            } else {
                                hideBanner()
                            }
                        }
                        is PusherConnectionState.Reconnecting -> {
                            if (isNetworkAvailable) {
                                _errorEventFlow.emit(ShowBanner("Attempting to reconnect"))
                            } else {
                                hideBanner()
                            }
                        }
                        is PusherConnectionState.Connected -> {
                            // Reset to normal connected state only if network is available
                            if (isNetworkAvailable) {
                                // Only reset to normal connection status if status bar is NOT in AGENT status
                                if (statusBarViewModel.currentStatus.value != ConnectionStatus.AGENT) {
                                    chatManager.chatSDKLog(
                                        "Pusher connected - showing connection status",
                                        LogLevelEnum.DEBUG,
                                        tag
                                    )
                                    // Connected with network restores the normal connection
                                    // status, except in AGENT status, where the banner is left
                                    // untouched.
                                    _errorEventFlow.emit(ShowConnectionStatus)
                                } else {
                                    chatManager.chatSDKLog(
                                        "Pusher connected but status bar is in AGENT/OFFLINE status - no banner update",
                                        LogLevelEnum.DEBUG,
                                        tag
                                    )
                                }
                            } else {
                                hideBanner()
                            }
                        }
                        else -> {
                            // Every other Pusher state clears the banner, whatever the network
                            // state.
                            hideBanner()
                        }
                    }
                }
        }
    }

    /**
     * Subscribes to typing events from TypingEventManager.
     */
    private fun subscribeToTypingEvents() {
        viewModelScope.launch {
            TypingEventManager.typingEventFlow.collect { event ->
                handleTypingEvent(event)
            }
        }
    }

    /**
     * Handle incoming typing event from broadcast.
     */
    private fun handleTypingEvent(event: TypingEvent) {
        Logger.log(LogLevelEnum.DEBUG, tag, "Received typing event - ${event.sender} ${event.type}")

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
        // The earlier timer must be cancelled first; otherwise it could fire and hide an indicator
        // that a newer STARTED event just showed.
        typingEventTimer = null

        // Ignore typing events when app is backgrounded
        if (LifecycleVars.isAppInBackground()) {
            Logger.log(tag, "Ignoring typing started event - app is backgrounded")
            // A STARTED event in the background forces the indicator off and starts no timer, so
            // nothing is left showing when the app returns.
            _typingIndicatorVisible.value = false
            return
        }

        _typingIndicatorVisible.value = true

        // Use provided duration or default to 5 seconds
        val durationMs = duration ?: 5000L

        // Start timer to hide indicator after duration
        typingEventTimer = viewModelScope.launch {
            // This timer runs in viewModelScope, so clearing the ViewModel cancels it along with
            // any pending hide.
            typingIndicatorTimer(durationMs)
        }
    }

    /**
     * Hide typing indicator triggered by event.
     */
    private fun hideTypingIndicatorViaEvent() {
        typingEventTimer?.cancel()
        typingEventTimer = null

        // Repeated STOPPED events are no-ops: the state is written and logged only on a real
        // visible-to-hidden change.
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
            session.connectionState.collect { connectionState ->
                when (connectionState) {
                    // Each socket state is mapped one-to-one onto the status bar, so its socket
                    // status always follows the last emitted ConnectionState.
                    ConnectionState.CLOSED -> {
                        statusBarViewModel.setSocketDisconnected()
                    }
                    ConnectionState.CONNECTING -> {
                        statusBarViewModel.setSocketConnecting()
                    }
                    ConnectionState.OPEN -> {
                        statusBarViewModel.setSocketConnected()
                    }
                }
            }
        }

        // Observe currentBotFlow for presence (agent/chatbot indicator)
        viewModelScope.launch {
            // Agent or chatbot presence is resynced on every bot change, including repeated values
            // if the flow emits them.
            session.currentBotFlow.collect { currentBot ->
                statusBarViewModel.syncAgentPresence(currentBot)
            }
        }
    }

    /**
     * Observes network availability state and updates StatusBarViewModel accordingly.
     */
    private fun observeNetworkState() {
        viewModelScope.launch {
            networkMonitor.isNetworkAvailable.collect { isAvailable ->
                statusBarViewModel.setNetworkAvailable(isAvailable)

                // Pending messages are retried on every emission of network available, even when
                // the socket is already connected.
                if (isAvailable) {
                    if (uiState.socketConnectionStatus == SocketStatus.DISCONNECTED) {
                        // A disconnected socket is reconnected and the chat log refetched only
                        // when the app is backgrounded or isNetworkTransitionFromOffline holds;
                        // other availability emissions leave the socket alone.
                        if (LifecycleVars.isAppInBackground() || isNetworkTransitionFromOffline(isAvailable)) {
                            connectToSocketAndFetchChatLog()
                        }
                    }
                    // Retry all pending messages when network returns (even if socket is connected)
                    retryAllPendingMessages()
                }
            }
        }
    }

    companion object {
        const val EVENT_MESSAGE = "message"
        const val EVENT_START_TYPING = "agent_started_typing"
        const val EVENT_STOP_TYPING = "agent_stopped_typing"
        const val CHANNEL_BUBBLE = "private-chatbubble-"
        const val TAKEOVER = "takeover"
    }

}
