package no.ixvora.chatsdk.chat.presentation.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.chat.core.SDKDependencies
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.data.store.entity.MessageDataSDK
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager
import no.ixvora.chatsdk.chat.sdk.domain.KindlyConnectionState

class ChatViewModel() : ViewModel() {
    /**
     * Comes from SDKDependencies, so it is shared with anything else that reads that dependency,
     * not owned by this ViewModel.
     */
    internal val chatManager: ChatManager = SDKDependencies.chatManager

    // Provide direct access to the Session for connection state checking
    private val session: Session = SDKDependencies.session

    // Chat UI Specific Vars
    private val tag = LoggerEnum.CHAT
    internal val chatMutableStateFlow: MutableStateFlow<ConversationUiState>
    /**
     * The banner starts hidden. It is shown only through handleRevokeCompliance.
     */
    private val _showComplianceBannerFlow: MutableStateFlow<Boolean> = MutableStateFlow(false)
    private val listMessages: MutableList<MessageChat> = mutableListOf()
    private val listUnreadMessages: MutableList<MessageChat> = mutableListOf()
    private var typingDelay: Long = 0

    // Create a shared flow for events
    internal val pushEventSharedFlow = MutableSharedFlow<PusherEvent>()

    // Track when initializeChat is called to prevent duplicate processing
    internal val initializationInProgress = AtomicBoolean(false)

    // Track pending start overs to prevent race conditions
    private val pendingStartOver = AtomicBoolean(false)

    private var initializationJob: Job? = null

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

        // Cancelling the earlier job lets its finally block clear initializationInProgress. Until
        // that runs, the check below can still see true and skip this call.
        initializationJob?.cancel()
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
        // Cleared on every call, so a re-initialization rebuilds both lists from scratch instead
        // of appending to the old messages.
        listMessages.clear()
        listUnreadMessages.clear()

        hideTypingIndicatorViaEvent()

        // Set before the connected check, so both the fast path and the full path start from
        // LoadingState.
        chatMutableStateFlow.value = ConversationUiState.LoadingState

        // Check if we're already initialized
        if (session.connectionState.value == KindlyConnectionState.CONNECTED
            && session.currentBot != null
        ) {
            // Already connected, just subscribe
            connectAndSubscribe()
            // This path launches no job, so no finally block will clear the flag. It must be
            // cleared here, or every later call would be skipped.
            initializationInProgress.set(false)
            return
        }
        // Whatever the outcome, including cancellation by a later call, the finally block below
        // releases the flag.
        initializationJob = viewModelScope.launch {
            try {
                val botId = SDKDependencies.coreSDKConfig.botKey
                Logger.log(
                    LogLevelEnum.DEBUG,
                    tag,
                    "🔍 ChatViewModel using bot key: $botId"
                )
                val result =
                    chatManager.initialize(
                        botKey = botId,
                        cacheSettings.languageCode,
                    ) { message ->
                        processReceivedMessage(message)
                    }

                result.fold(
                    onSuccess = { botResponse ->
                        // Check if job is still active before proceeding to connectAndSubscribe
                        if (!isActive) {
                            // A newer initializeChat call cancels this job. Without this check, a
                            // stale result could subscribe a second time.
                            Logger.log(tag, "Initialization cancelled, not proceeding with connectAndSubscribe")
                        } else {
                            Logger.log(tag, "Initialized")

                            // On successful initialization
                            connectAndSubscribe()
                            // Stays at its initial 0 until an initialization succeeds. The value
                            // is also handed to store, so both hold the bot's duration.
                            typingDelay = botResponse.botTypingDuration
                            store.setTypingDelay(botResponse.botTypingDuration)

                            // Check if a start over was requested during initialization
                            if (pendingStartOver.compareAndSet(true, false)) {
                                // Use a separate launch to ensure it runs after current initialization state is cleared
                                viewModelScope.launch {
                                    // If this call ran before the finally block cleared the flag,
                                    // the compare-and-set would fail and the requested start over
                                    // would be silently dropped.
                                    initializeChat()
                                }
                            }
                        }
                    },
                    onFailure = { error ->
                        chatMutableStateFlow.value = ConversationUiState.ErrorConnectionState

                        // Retry if requested during failed initialization
                        if (pendingStartOver.compareAndSet(true, false)) {
                            viewModelScope.launch {
                                initializeChat()
                            }
                        }
                    },
                    onServerError = { errorMessage ->
                        chatMutableStateFlow.value =
                            ConversationUiState.ServerError(message = errorMessage)

                        // Retry if requested during server error
                        if (pendingStartOver.compareAndSet(true, false)) {
                            viewModelScope.launch {
                                initializeChat()
                            }
                        }
                    }
                )
            } finally {
                initializationInProgress.set(false)
            }
        }
    }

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
        // Only the top 8 frames are logged, enough to see the caller without flooding the log.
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

        // A new lambda is made on every call. Its identity hash lets the logs tie each
        // registration to one callback instance and one ViewModel.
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
        // Registers four event names under the "private-chatbubble-" channel prefix, all routed
        // through processReceivedMessage.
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
     * With no replay or buffer, emit waits until every current collector takes the event. If no
     * one is collecting, the event is lost. The Job is returned so callers can wait on it.
     */
    internal fun emitMessageAddedEvent(): Job {
        return viewModelScope.launch {
            pushEventSharedFlow.emit(PusherEvent.MessageUpdate)
        }
    }

    /**
     * Both flags are reset, not just the visible state. Otherwise the banner logic would still
     * treat compliance as accepted or already shown.
     */
    fun handleRevokeCompliance() {
        LifecycleVars.hasAcceptedCompliance = false
        LifecycleVars.hasShownComplianceBanner = false
        _showComplianceBannerFlow.value = true
    }

    fun dismissComplianceBanner() {
        _showComplianceBannerFlow.value = false
    }

}
