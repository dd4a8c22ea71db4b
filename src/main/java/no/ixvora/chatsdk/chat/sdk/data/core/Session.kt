/*
 * Holds the state of one chat session in observable flows and drives the background work that
 * keeps the chat in sync. `setup` must run first: it resolves `chatManager` and starts long-lived
 * collectors in one IO scope. Those collectors react to network availability, stage, connection
 * state, handover state and the init flag. They start and stop three polling loops: regular
 * message fetching every 10 s, faster handover fetching every 3.5 s, and a 20 s socket health
 * check. `reset`, `resetWithDisconnect` and `cancelAllTimers` stop those loops, and the reset
 * methods also clear the per-chat UI state.
 */
package no.ixvora.chatsdk.chat.sdk.data.core

import android.app.Application
import android.content.Context

import java.util.Date
import java.util.UUID

import kotlin.properties.Delegates

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import no.ixvora.chatsdk.chat.CoreSDKConfig
import no.ixvora.chatsdk.chat.koin
import no.ixvora.chatsdk.chat.common.extensions.isTrue
import no.ixvora.chatsdk.chat.core.ContextHolder
import no.ixvora.chatsdk.chat.core.KindlyUtils
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.core.NetworkMonitor
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.core.Utils
import no.ixvora.chatsdk.chat.sdk.data.entity.BotModel
import no.ixvora.chatsdk.chat.sdk.data.entity.TakeoverData
import no.ixvora.chatsdk.chat.sdk.data.store.LocalDataStore
import no.ixvora.chatsdk.chat.sdk.data.store.entity.MessageDataSDK
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager
import no.ixvora.chatsdk.chat.sdk.domain.HandoverState
import no.ixvora.chatsdk.chat.sdk.domain.KindlyConnectionState
import no.ixvora.chatsdk.chat.sdk.domain.Stage

import unnamed.ActionRegistry
import unnamed.DefaultHolder

class Session(private val context: Context, private val localDataStore: LocalDataStore) {
    private val tag: LoggerEnum = LoggerEnum(Session::class.java.simpleName)

    internal val platform: String = "android"

    /**
     * Resolved from the isolated Koin context when the object is built, so that context must
     * already hold a `CoreSDKConfig`. Here it is only read at the end of `setup`, for the Sentry
     * environment.
     */
    private val config: CoreSDKConfig = MyIsolatedKoinContext.koin().get()

    /**
     * Each job field is non-null only while its loop was launched and not yet cleared. The
     * `setup...` methods test `isActive` on these fields so they never start a second copy.
     */
    private var regularFetchJob: Job? = null
    private var handoverFetchJob: Job? = null

    private var connectionMonitorJob: Job? = null

    /**
     * Restarted on each `CONNECTED_TO_KINDLY` stage. `cancelAllTimers` does not touch it, so
     * disconnects leave the token listener running.
     */
    private var firebaseTokenJob: Job? = null

    /**
     * With `SupervisorJob`, an exception in one launched collector or polling loop does not cancel
     * the others that share this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Assigned only in `setup`. Any polling loop or collector that reaches it earlier would throw.
     * `cleanup` checks `isInitialized` for that reason.
     */
    private lateinit var chatManager: ChatManager 

    private var networkMonitor: NetworkMonitor? = null

    /**
     * Starts as true, so the network counts as available until `NetworkMonitor` emits. It stays
     * true when no app context exists.
     */
    private var isNetworkAvailable = true

    val networkAvailable: Boolean
        get() = isNetworkAvailable

    /**
     * A one-shot hook. It runs at most once, on the first CONNECTED state with a non-null
     * `currentBot`, and is then cleared. Any disconnecting, failed or none state discards it
     * unrun.
     */
    internal var connectionSuccessCallback: (() -> Unit)? = null

    /**
     * Pairs the handover phase with optional takeover details. Emissions are compared by both
     * fields.
     */
    internal data class HandoverStateData(val state: HandoverState, val model: TakeoverData? = null)

    var botId: Int? = null

    var chatId: String? = null

    /**
     * A new random value for every `Session` instance; nothing here persists it.
     */
    var uuid = UUID.randomUUID().toString()

    var deviceId = Utils.getDeviceId()

    /**
     * Looked up lazily on first use. `kindlyToken`, the Firebase token and the handover flag are
     * all read and written through this instance.
     */
    val store: LocalDataStore by lazy { MyIsolatedKoinContext.koin().get() }

    /** The chat's token from connect, kept in the store so a restarted app goes on with its chat. */
    var kindlyToken: String
        get() = store.kindlyToken
        set(value) { store.kindlyToken = value }
    
    /**
     * The collector in `setup` subscribes to whichever flow instance this property holds at that
     * moment. Replacing the flow later would not reach that collector.
     */
    var connectionState = MutableStateFlow(KindlyConnectionState.DISCONNECTED)

    /**
     * Set to true by a non-null `currentBot` assignment and cleared only by
     * `completeBotInitialization`. While it is true, `reset` keeps the current bot.
     */
    @Volatile private var botInitializationInProgress = false

    private val _stageFlow = MutableStateFlow(Stage.NONE)
    
    /**
     * Every assignment is mirrored into `_stageFlow`. Because a StateFlow skips values equal to
     * its current one, assigning the same stage twice reaches collectors only once.
     */
    internal var stage by Delegates.observable(Stage.NONE) { _, _, new -> 
        _stageFlow.value = new 
    }

    internal val stageFlow: StateFlow<Stage>
        get() = _stageFlow

    internal var _firebaseToken: String? = null
    private val _firebaseTokenFlow = MutableStateFlow<String?>(null)
    val firebaseTokenFlow: StateFlow<String?>
        get() = _firebaseTokenFlow
    /**
     * A null assignment is stored in this property but skips the callback. The getter then returns
     * null while `_firebaseToken` and the flow keep the last non-null token.
     */
    internal var firebaseToken by Delegates.observable<String?>(null) { _, _, new ->
        if (new != null) {
            Logger.log(tag, "Firebase token changed")
            _firebaseToken = new
            _firebaseTokenFlow.value = new
        }
    }

    internal val isChatDisplayedFlow = MutableStateFlow(false)
    val isChatDisplayed: Boolean
        get() = isChatDisplayedFlow.value

    /**
     * Collectors see an update only when a list unequal to the current one is assigned. Adding to
     * the held list in place emits nothing.
     */
    var messages: MutableStateFlow<MutableList<MessageDataSDK>> = MutableStateFlow(mutableListOf())

    internal var handoverState: MutableStateFlow<HandoverStateData> = MutableStateFlow(HandoverStateData(HandoverState.NONE))

    var _isSDKInitialized = MutableStateFlow(false)

    // Reads always come from _isSDKInitialized; the setter only replaces this backing field
    var isSDKInitialized: MutableStateFlow<Boolean> = _isSDKInitialized
        get() = _isSDKInitialized
        set(value) {
            field = value
        }

    /**
     * Set by `setup`; reading it earlier throws.
     */
    lateinit var application: Application

    companion object {
        /**
         * Shared by every `Session` instance and checked only when monitoring is about to start.
         * Turning it off does not stop a monitor that is already running.
         */
        @JvmStatic
        var connectionMonitoringEnabled: Boolean = true
    }

    internal var isCrashReportingInitialized: Boolean = false

    /**
     * Before the SDK is initialized this only stores the value. Afterwards each assignment also
     * calls `KindlyUtils.attemptToEnableSentry()` again.
     */
    internal var sendCrashReports: Boolean = true 
        set(value) {
            field = value
            if (isSDKInitialized.value) {
                KindlyUtils.attemptToEnableSentry()
            }
        }

    /**
     * Setting this only stores the flag and logs the matching level name; no logger setting
     * changes here.
     */
    internal var verboseLogging: Boolean = false 
        set(value) {
            field = value
            val logLevelText = if(value) "DEBUG" else "INFO"
            Logger.log(LogLevelEnum.INFO, "Session", "Log level: $logLevelText")
        }

    /**
     * Set to the current time by both `setup` and `reset`.
     */
    internal var sdkInitializationDate: Date? = null

    private val _supportsAttachments = MutableStateFlow(false)
    
    val supportsAttachmentsFlow: StateFlow<Boolean> = _supportsAttachments
    
    var supportsAttachments: Boolean
        get() = _supportsAttachments.value
        set(value) {
            _supportsAttachments.value = value
        }

    private val _isStarted = MutableStateFlow(false)
    val isStartedFlow: StateFlow<Boolean> = _isStarted
    var isStarted: Boolean
        get() = _isStarted.value
        set(value) {
            _isStarted.value = value
        }

    private val _allGreetingsHideInput = MutableStateFlow(false)
    val allGreetingsHideInputFlow: StateFlow<Boolean> = _allGreetingsHideInput


    /**
     * Each assignment recomputes `inputFieldHidden` with no message, so the greeting flag decides
     * visibility until a message-based update overrides it.
     */
    var allGreetingsHideInput: Boolean
        get() = _allGreetingsHideInput.value
        set(value) {
            _allGreetingsHideInput.value = value
            updateInputFieldVisibility()
        }

    private val _inputFieldHidden = MutableStateFlow(false)
    val inputFieldHiddenFlow: StateFlow<Boolean> = _inputFieldHidden
    
    /**
     * Writes and logs only when the value actually changes. A later `updateInputFieldVisibility`
     * call can overwrite a manual setting.
     */
    var inputFieldHidden: Boolean
        get() = _inputFieldHidden.value
        set(value) {
            if (inputFieldHidden != value) {
                _inputFieldHidden.value = value
                val state = if (value) "hidden" else "visible"
                Logger.log(tag, "Input field manually set to: $state")
            }
        }

    /**
     * Computed once, on first access. The lowercased literal is compared with DEV's computed name:
     * a match gives DEV, anything else gives CLIENT.
     */
    internal val sdkMode: SdkMode by lazy {
        if ("client".lowercase() == SdkMode.DEV.getComputedName()) SdkMode.DEV else SdkMode.CLIENT
    }

    /**
     * Evaluated lazily and only once, in the same way: LOCAL when the literal equals LOCAL's
     * computed name, otherwise CLOUD.
     */
    internal val whereAmI: LocationEnum by lazy {
        if ("cloud".lowercase() == LocationEnum.LOCAL.computedName) LocationEnum.LOCAL else LocationEnum.CLOUD
    }

    private val _currentBot = MutableStateFlow<BotModel?>(null)
    val currentBotFlow: StateFlow<BotModel?> = _currentBot

    var currentBot: BotModel?
        get() = _currentBot.value
        set(value) {
            // Each assignment logs the new value and the top eight stack frames at DEBUG level.
            Logger.log(LogLevelEnum.DEBUG, tag, "\ud83e\udd16 Setting currentBot: ${if (value == null) "null" else "name='${value.name}', avatarURL='${value.avatarURL}'"}")
            Logger.log(LogLevelEnum.DEBUG, tag, "\ud83d\udd0d Stack trace of currentBot setter:")
            Thread.currentThread().stackTrace.take(8).forEachIndexed { i, it ->
                Logger.log(LogLevelEnum.DEBUG, tag, "\ud83d\udd0d   [$i] $it")
            }
            // Only a non-null bot raises the initialization guard. Assigning null leaves the guard
            // as it was.
            if (value != null) {
                botInitializationInProgress = true
                Logger.log(LogLevelEnum.DEBUG, tag, "\ud83d\udd27 Bot initialization started - protecting currentBot from reset")
            }
            _currentBot.value = value
        }

    /**
     * Each call launches a fresh set of collectors in the shared scope. `chatManager` is assigned
     * before any of them, because several collectors call it.
     */
    fun setup(application: Application) {
        this.application = application
        sdkInitializationDate = Date()

        
        chatManager = MyIsolatedKoinContext.koin().get()

        // Network tracking exists only when `ContextHolder` has an app context; without one,
        // `isNetworkAvailable` never changes.
        val appContext = ContextHolder.appContext
        if (appContext != null) {
            networkMonitor = NetworkMonitor(appContext)
            
            scope.launch {
                networkMonitor?.isNetworkAvailable?.collect { available ->
                    val wasAvailable = isNetworkAvailable
                    isNetworkAvailable = available
                    
                    Logger.log(tag, "Network availability changed: $wasAvailable -> $available")
                    
                    // Only a false-to-true transition can reconnect, and only when the state is
                    // already CONNECTED. A true-to-false transition just logs; an unchanged value
                    // does nothing.
                    if (!wasAvailable && available) {
                        Logger.log(tag, "Network restored, attempting reconnection")
                        
                        if (connectionState.value == KindlyConnectionState.CONNECTED) {
                            chatManager.reconnectIfNeeded()
                        }
                    } else if (wasAvailable && !available) {
                        Logger.log(tag, "Network lost, pausing connection attempts")
                    }
                }
            }
        }

        scope.launch {
            // A StateFlow delivers its current value at once, so this first handles NONE, which
            // matches the empty branch.
            stageFlow.collect { currentStage ->
                Logger.log(tag, "Current stage \u2192 ${currentStage.value}")

                when (currentStage) {
                    Stage.CONNECTED_TO_KINDLY -> {
                        // This collect on a StateFlow does not return, so it runs in its own
                        // coroutine and keeps listening for tokens. Each non-null token is saved
                        // to the store and queues one device token upload.
                        firebaseTokenJob?.cancel()
                        firebaseTokenJob = scope.launch { firebaseTokenFlow.collect { token ->
                            if (token != null) {
                                store.firebaseToken = token

                                Logger.log(tag, "Firebase token \u2192 received")
                                // Queues the device token upload
                                ActionRegistry.enqueue(
                                    KindlyUtils.KindlyActions.UPLOAD_DEVICE_TOKEN.action,
                                    DefaultHolder
                                )
                            }
                        } }
                    }
                    // One immediate fetch, then the polling and monitor loops. Both `setup...`
                    // calls return early if their job is already active, so the CONNECTED branch
                    // below cannot start duplicates.
                    Stage.CONNECTED_TO_PUSHER -> {
                        chatManager.fetchAndAddLatestMessages()
                        setupRegularMessageFetching()
                        setupConnectionMonitoring()
                    }
                    else -> {

                    }
                }
            }
        }

        scope.launch {
            connectionState.collect { state ->
                Logger.log(tag, "Connection state changed: $state")
                
                when (state) {
                    // If `currentBot` is still null here, the callback stays pending. It then runs
                    // on a later CONNECTED emission or in `setConnectionSuccessCallback`.
                    KindlyConnectionState.CONNECTED -> {
                        setupRegularMessageFetching()
                        
                        setupConnectionMonitoring()

                        if (currentBot != null && connectionSuccessCallback != null) {
                            connectionSuccessCallback?.invoke()
                            connectionSuccessCallback = null
                        }
                    }
                    // Any of these states stops all three loops and drops a pending success
                    // callback.
                    KindlyConnectionState.DISCONNECTING,
                    KindlyConnectionState.DISCONNECTED,
                    KindlyConnectionState.FAILED,
                    KindlyConnectionState.NONE -> {
                        cancelAllTimers()
                        connectionSuccessCallback = null
                    }
                    else -> {

                    }
                }
            }
        }

        scope.launch {
            handoverState.collect { handoverData ->
                when (handoverData.state) {
                    // Marks the handover in the store so a later `setup` restores it.
                    // `setupHandoverMessageFetching` also cancels the regular fetch loop.
                    HandoverState.STARTED -> {
                        store.isInHandoverSession = true

                        // Reset handover feedback form show count for new session
                        LifecycleVars.handoverFeedbackFormShowCount = 0

                        setupHandoverMessageFetching()
                    }
                    // Leaving handover stops its loop. Regular polling resumes only if the
                    // connection is CONNECTED at this moment; otherwise the connection collector
                    // starts it later.
                    HandoverState.ENDED, HandoverState.NONE -> {
                        store.isInHandoverSession = false

                        handoverFetchJob?.cancel()

                        if (connectionState.value == KindlyConnectionState.CONNECTED) {
                            setupRegularMessageFetching()
                        }
                    }
                    HandoverState.REQUESTED -> {
                        // Reset handover feedback form show count when handover is requested
                        LifecycleVars.handoverFeedbackFormShowCount = 0
                    }
                    else -> {

                    }
                }
            }
        }

        // Restores handover after a restart. If the stored flag is true, the collector launched
        // just above sees STARTED and begins handover polling.
        handoverState.value = if (store.isInHandoverSession) {
            HandoverStateData(HandoverState.STARTED)
        }
        else {
            HandoverStateData(HandoverState.NONE)
        }

        scope.launch {
            // Runs the post-init actions each time the flag changes to true. Repeated true
            // assignments do not re-emit, but a false-then-true sequence runs them again.
            isSDKInitialized.collect { isInit ->
                if (isInit.isTrue()) {
                    KindlyUtils.performAfterSDKInitActions()
                }
            }
        }

        // Set Sentry environment tag
        SentryHelper.setEnvironment(config.environment.getFormattedDescription())
    }

    /**
     * Clears per-chat state but leaves `connectionState` unchanged. If the handover state was not
     * already NONE and the connection is CONNECTED, the handover collector restarts regular
     * polling after `cancelAllTimers` has stopped it.
     */
    fun reset() {
        cancelAllTimers()
        Logger.log(LogLevelEnum.DEBUG, tag, "\ud83e\uddf9 Before clear: messages.value.size = ${messages.value.size}")
        messages.value = mutableListOf()
        Logger.log(LogLevelEnum.DEBUG, tag, "\ud83e\uddf9 After clear: messages.value.size = ${messages.value.size}")
        
        sdkInitializationDate = Date()
        Logger.log(LogLevelEnum.DEBUG, tag, "\ud83e\uddf9 Reset sdkInitializationDate to current time: $sdkInitializationDate")
        
        handoverState.value = HandoverStateData(HandoverState.NONE)
        stage = Stage.NONE
        
        // If a bot was set and `completeBotInitialization` has not run yet, the bot survives the
        // reset.
        if (botInitializationInProgress) {
            Logger.log(LogLevelEnum.DEBUG, tag, "\ud83d\udd27 Preserving currentBot during active initialization - not resetting to null")
        } else {
            Logger.log(LogLevelEnum.DEBUG, tag, "\ud83d\udd27 No active initialization - resetting currentBot to null")
            currentBot = null
        }
        
        // These fields are always cleared, whatever the guard says. `store.isInHandoverSession` is
        // also set here directly, in case the handover state was already NONE and its collector
        // does not fire.
        supportsAttachments = false
        store.isInHandoverSession = false

        allGreetingsHideInput = false
        _inputFieldHidden.value = false
    }

    fun clearMessages() {
        messages.value = mutableListOf()
    }

    /**
     * Setting DISCONNECTED afterwards makes the connection collector cancel every loop again,
     * including any regular loop that the handover change in `reset` may have restarted.
     */
    fun resetWithDisconnect() {
        reset()

        connectionState.value = KindlyConnectionState.DISCONNECTED
    }

    /**
     * Lowers the guard set by the `currentBot` setter, so the next `reset` can clear the bot
     * again.
     */
    fun completeBotInitialization() {
        if (botInitializationInProgress) {
            Logger.log(LogLevelEnum.DEBUG, tag, "\ud83d\udd27 Bot initialization completed - currentBot can now be reset in future operations")
            botInitializationInProgress = false
        }
    }

    /**
     * Synchronized so that collectors on different IO threads cannot both pass the `isActive`
     * check and launch two loops.
     */
    @Synchronized
    fun setupRegularMessageFetching() {
        if (handoverState.value.state == HandoverState.STARTED) {
            Logger.log(LogLevelEnum.DEBUG, tag, "\u23f8\ufe0f Skipping regular fetch setup - in handover mode")
            return
        }

        if (regularFetchJob?.isActive == true) {
            Logger.log(LogLevelEnum.DEBUG, tag, "\u23f8\ufe0f Regular fetch job already active, skipping duplicate setup")
            return
        }

        regularFetchJob?.cancel()
        Logger.log(LogLevelEnum.DEBUG, tag, "\u25b6\ufe0f Starting regular message fetch job (10s interval)")
        // The first fetch comes after 10 s, not at once. Each tick fetches only while CONNECTED
        // and not in handover; otherwise it skips and keeps looping until cancelled.
        regularFetchJob = scope.launch {
            while (true) {
                delay(10000)

                if (connectionState.value == KindlyConnectionState.CONNECTED &&
                    handoverState.value.state != HandoverState.STARTED) {
                    Logger.log(tag, "Performing regular message fetch")
                    
                    chatManager.fetchAndAddLatestMessages()
                    
                }
            }
        }
    }

    /**
     * The loop ends by itself once the handover state is no longer STARTED. While STARTED but not
     * connected, it keeps ticking every 3.5 s without fetching.
     */
    fun setupHandoverMessageFetching() {
        if (handoverFetchJob?.isActive == true) {
            Logger.log(LogLevelEnum.DEBUG, tag, "\u23f8\ufe0f Handover fetch job already active, skipping duplicate setup")
            return
        }

        regularFetchJob?.cancel()
        handoverFetchJob?.cancel()

        Logger.log(LogLevelEnum.DEBUG, tag, "\u25b6\ufe0f Starting handover message fetch job (3.5s interval)")
        handoverFetchJob = scope.launch {
            while (true) {
                delay(3500)

                if (connectionState.value == KindlyConnectionState.CONNECTED &&
                    handoverState.value.state == HandoverState.STARTED) {
                    Logger.log(tag, "Performing handover message fetch")

                    chatManager.fetchAndAddLatestMessages()


                } else if (handoverState.value.state != HandoverState.STARTED) {
                    break
                }
            }
        }
    }

    /**
     * Every 20 s, while CONNECTED, asks `chatManager` whether the socket is unhealthy and
     * reconnects if so. Other connection states just wait for the next tick.
     */
    fun setupConnectionMonitoring() {
        if (!connectionMonitoringEnabled) {
            Logger.log(LogLevelEnum.INFO, tag, "Connection monitoring is disabled")
            return
        }

        if (connectionMonitorJob?.isActive == true) {
            Logger.log(LogLevelEnum.DEBUG, tag, "\u23f8\ufe0f Connection monitor job already active, skipping duplicate setup")
            return
        }

        connectionMonitorJob?.cancel()

        Logger.log(LogLevelEnum.DEBUG, tag, "\u25b6\ufe0f Starting connection monitor job (20s interval)")

        connectionMonitorJob = scope.launch {
            while (true) {
                delay(20000)

                if (connectionState.value == KindlyConnectionState.CONNECTED) {

                    if (chatManager.isSocketConnectionUnhealthy()) {
                        Logger.log(tag, "Connection monitor detected unhealthy socket. Attempting to reconnect...")

                        chatManager.reconnectIfNeeded()
                    } else {
                        Logger.log(LogLevelEnum.DEBUG, tag, "Connection monitor verified socket is healthy")
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless CONNECTED. It then picks the loop that matches the handover phase: for
     * example, STARTED gives the 3.5 s handover loop. The monitor is ensured in both cases.
     */
    fun restartPollingIfNeeded() {
        if (connectionState.value != KindlyConnectionState.CONNECTED) {
            return
        }

        if (handoverState.value.state == HandoverState.STARTED) {
            setupHandoverMessageFetching()
        } else {
            setupRegularMessageFetching()
        }

        setupConnectionMonitoring()
    }

    /**
     * Nulling each field, not just cancelling it, makes the later `isActive` checks see no job so
     * the loops can start fresh.
     */
    fun cancelAllTimers() {
        regularFetchJob?.cancel()
        regularFetchJob = null

        handoverFetchJob?.cancel()
        handoverFetchJob = null

        connectionMonitorJob?.cancel()
        connectionMonitorJob = null
    }

    /**
     * Cleanup all resources before app shutdown
     */
    fun cleanup() {
        // This can run before `setup`: the `isInitialized` check skips `chatManager` if it was
        // never assigned. The flows, the collectors and the token listener are left untouched.
        Logger.log(LogLevelEnum.INFO, tag, "\ud83e\uddf9 Starting Session cleanup for app shutdown")
        
        // Cancel all timers first
        cancelAllTimers()
        
        // Cleanup ChatManager
        if (::chatManager.isInitialized) {
            chatManager.cleanup()
        }
        
        Logger.log(LogLevelEnum.INFO, tag, "\u2705 Session cleanup completed")
    }

    /**
     * Replaces any pending callback. If already CONNECTED with a bot, the callback runs and is
     * cleared at once; otherwise the connection collector runs it later.
     */
    fun setConnectionSuccessCallback(callback: () -> Unit) {
        connectionSuccessCallback = callback

        if (connectionState.value == KindlyConnectionState.CONNECTED && currentBot != null) {
            connectionSuccessCallback?.invoke()
            connectionSuccessCallback = null
        }
    }

    /**
     * A given message decides on its own: a true flag hides the field, and false or null shows it.
     * Without a message, `allGreetingsHideInput` decides. The flow is written only when the result
     * differs from the current value.
     */
    fun updateInputFieldVisibility(message: MessageDataSDK? = null) {
        val shouldHide = when {
            message != null -> message.chatbubbleHideInputField == true
            else -> allGreetingsHideInput
        }
        
        if (inputFieldHidden != shouldHide) {
            _inputFieldHidden.value = shouldHide
            val state = if (shouldHide) "hidden" else "visible"
            Logger.log(tag, "Input field visibility changed to: $state (automatic)")
        }
    }
}
