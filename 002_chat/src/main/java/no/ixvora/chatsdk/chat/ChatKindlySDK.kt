/*
 * Exposes the chat SDK's public entry point in two layers. A companion object implements
 * EntryPoint and forwards each call to one ChatKindlySDK instance held in shared. The instance's
 * constructor takes its collaborators from SDKDependencies, fills Session and starts metrics.
 * Before start() has created shared, most companion methods log a warning and return an empty
 * flow, false or a failed Deferred, while crash reporting, verbose logging and the notification
 * token are kept and applied right after construction. The usual order is start(), then
 * launchChat(), which shows the screen and then connects; endChat() disconnects but keeps the SDK
 * initialized, and kill() resets it. State shared across calls lives in Session and LifecycleVars,
 * notably isCancellationInProgress and pendingConnectRequest, which let a connect issued during
 * endChat() be queued.
 */
package no.ixvora.chatsdk.chat

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.annotation.RestrictTo
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import no.ixvora.chatsdk.chat.common.CallbackHandover
import no.ixvora.chatsdk.chat.common.KindlySDKInteraction
import no.ixvora.chatsdk.chat.core.DI
import no.ixvora.chatsdk.chat.core.KindlyStateManager
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.SDKDependencies
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.core.config.Config
import no.ixvora.chatsdk.chat.core.config.RuntimeEnvironment
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.models.KindlyEvent
import no.ixvora.chatsdk.chat.models.KindlyEventManager
import no.ixvora.chatsdk.chat.models.KindlyEventState
import no.ixvora.chatsdk.chat.models.KindlyEventUIAction
import no.ixvora.chatsdk.chat.models.KindlyUIActionType
import no.ixvora.chatsdk.chat.sdk.data.api.HTTPClient
import no.ixvora.chatsdk.chat.sdk.data.api.NetworkCalls
import no.ixvora.chatsdk.chat.sdk.data.core.KindlySDKError
import no.ixvora.chatsdk.chat.sdk.data.core.KindlyScreen
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.core.Navigation
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.data.core.SettingsOverrideHelper
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.SettingsResponse
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager
import no.ixvora.chatsdk.chat.sdk.domain.KindlyConnectionState
import no.ixvora.chatsdk.obfuscated.ExceptionLogHelper

/**
 * Every collaborator is read from SDKDependencies when the constructor runs, and the companion's
 * start() is the path that builds an instance and stores it in shared.
 */
open class ChatKindlySDK : EntryPoint {

    /**
     * Log tag for instance methods; the companion passes the literals "ChatKindlySDK" or
     * "KindlySDK" instead.
     */
    private val TAG = "ChatKindlySDK"

    /**
     * Set up in the constructor with bot key, language, environment, auth and market; internal so
     * the companion's start() can compare botKey, and setLanguage() changes its languageCode after
     * a successful fetch.
     */
    internal var coreConfig: CoreSDKConfig

    /**
     * Holds the state most methods read: the initialization flag, connection state, chat id,
     * display flags and the crash and verbose settings behind the properties below.
     */
    private var session: Session

    /**
     * Used for disconnect, notifications, the notification token and fetching latest messages;
     * authenticate() and deauthenticate() read SDKDependencies.chatManager directly instead of
     * this field.
     */
    private var chatManager: ChatManager

    /**
     * Used only by triggerDialogue(); setLanguage() takes its own reference from SDKDependencies.
     */
    private var networkCalls: NetworkCalls

    /**
     * Assigned from SDKDependencies.kindlySDKConfig in the constructor; the instance theme setters
     * write through it, while the companion's theme setters go to ThemeManager.
     */
    override lateinit var config: KindlySDKConfig

    /**
     * Backing field for `interface`; internal so the companion setter can write it and then run
     * onKindlyInterfaceSet itself.
     */
    internal var _kindlyInterface: KindlySDKInteraction? = null

    /**
     * Runs after each assignment of `interface`. By default it copies the value into
     * LifecycleVars.kindlyInterface, so replacing this hook or setting it to null stops that copy.
     */
    var onKindlyInterfaceSet: ((KindlySDKInteraction?) -> Unit)? = {
        LifecycleVars.kindlyInterface = it
    }

    /**
     * Starts as a no-op and is replaced by callHandover(), so only the latest listener is kept.
     */
    var handoverCallback: () -> Unit = { }

    override var `interface`: KindlySDKInteraction?
        get() = _kindlyInterface
        set(value) {
            // Stored before the hook runs, so code started by the hook that reads `interface` back
            // already sees the new value.
            _kindlyInterface = value
            onKindlyInterfaceSet?.invoke(value)
        }

    /**
     * Backed by Session, so the value lives there and reads the same whether it was set here or
     * through the companion after start().
     */
    override var enableCrashReporting: Boolean
        get() = session.sendCrashReports
        set(value) { session.sendCrashReports = value }

    override var verboseLogging: Boolean
        get() = session.verboseLogging
        set(value) { session.verboseLogging = value }

    /**
     * Taken from the process-wide KindlyEventManager, so every instance and the companion after
     * start() expose the same stream.
     */
    override val events: Flow<KindlyEvent>
        get() = KindlyEventManager.events

    /**
     * The filter keeps only KindlyEventState items, which makes the cast in map always succeed.
     */
    override val state: Flow<KindlyEventState>
        get() = KindlyEventManager.events.filter { it is KindlyEventState }.map { it as KindlyEventState }

    /**
     * Fixed per instance by the constructor; displayChat() switches on it, NATIVE is its only
     * branch, and the companion always passes NATIVE.
     */
    private val behaviorType: BehaviorType

    /**
     * Order matters here: DI and RuntimeEnvironment are set up first, the server environment is
     * derived, coreConfig is set up before Session, and KindlyStateManager starts only after
     * session and chatManager are assigned. Session ends up initialized, started and DISCONNECTED,
     * so the first launchChat() resets the view model and initializes a chat.
     */
    constructor(
        application: Application,
        botKey: String,
        languageCode: String = "en",
        behaviorType: BehaviorType = BehaviorType.NATIVE,
        authTokenCallback: ((String) -> Deferred<String>)? = null,
        authTokenProvider: KindlyAuthTokenProvider? = null,
        authCredentialsProvider: KindlyAuthCredentialsProvider? = null,
        market: String,
    ) {
        DI.setup(application)
        // Runs before RuntimeEnvironment.current() is read a few lines below.
        RuntimeEnvironment.initialize(application)
        this.behaviorType = behaviorType
        Logger.log(LogLevelEnum.VERBOSE, TAG, "initializing SDK with behavior type: $behaviorType")
        // Maps each Config.Environment value one-to-one onto ServerEnvironment; as a `when`
        // expression with no else it must cover every value, so a new Config.Environment entry
        // will not compile until it is mapped here.
        val environment = when (RuntimeEnvironment.current()) {
            Config.Environment.DEV -> ServerEnvironment.DEV
            Config.Environment.STAGING -> ServerEnvironment.STAGING
            Config.Environment.PROD -> ServerEnvironment.PROD
            Config.Environment.CUSTOM -> ServerEnvironment.CUSTOM
        }
        // Both configs come from SDKDependencies rather than being created by this constructor.
        this.config = SDKDependencies.kindlySDKConfig
        this.coreConfig = SDKDependencies.coreSDKConfig
        // Wrap the token callback in a provider when no provider is given
        val finalAuthTokenProvider = authTokenProvider
            ?: authTokenCallback?.let {
                // The adapter suspends on the callback's Deferred with await(), so a failed
                // Deferred makes getAuthToken() throw that same failure to its caller.
                object : KindlyAuthTokenProvider {
                    override suspend fun getAuthToken(chatId: String): String = it(chatId).await()
                }
            }
        // finalAuthTokenProvider is null when neither a provider nor a callback was passed.
        coreConfig.setup(application, botKey, languageCode, environment, finalAuthTokenProvider, authCredentialsProvider, market)
        session = SDKDependencies.session
        session.setup(application)
        // Starting from DISCONNECTED sends the first connectSDK() through both the reset branch
        // and initializeChat().
        session.connectionState.value = KindlyConnectionState.DISCONNECTED
        // launchChat() and handleUrl() do nothing until this is true, and kill() sets it back to
        // false.
        session.isSDKInitialized.value = true
        session.started = true
        this.networkCalls = SDKDependencies.networkCalls
        this.chatManager = SDKDependencies.chatManager
        // Needs session and chatManager already assigned, which is why it comes after both.
        KindlyStateManager.initialize(session, chatManager)

        // Add Sentry integration
        SentryHelper.addScopeTags(mapOf(
            "version" to "2.0.13",
            "ground" to session.whereAmI.computedName,
            "sdkMode" to session.sdkMode.computedName,
            "botKey" to botKey
        ))
        // Records the bot key and language with the initialization breadcrumb, so later error
        // reports show which configuration was started.
        SentryHelper.addBreadcrumb(
            "lifecycle",
            "SDK initialized",
            null,
            mapOf(
                "botKey" to botKey,
                "language" to languageCode
            )
        )

        // Initialize and enable metrics tracking
        MetricsService.initialize(application)
        // Metrics are switched on here whatever enableCrashReporting is set to.
        MetricsService.isEnabled = true
        // The bot key is copied into both MetricsService and SentryHelper so that their reports
        // carry it.
        MetricsService.botKey = botKey
        SentryHelper.botKey = botKey
        MetricsService.trackAppLifecycle = true
        // Device info and session start are recorded once per construction, so a bot-key change in
        // start(), which builds a new instance, records another session start.
        MetricsService.sendDeviceInfo()
        MetricsService.trackSessionStart()

        Playground.play()
    }

    /**
     * Shows the UI first and then connects, both on the calling thread; when Session is not
     * initialized it only logs. A non-null triggerDialogueId is stored in LifecycleVars and also
     * passed to connectSDK(), so a connect queued during cancellation keeps it.
     */
    override fun launchChat(context: Context, triggerDialogueId: String?) {
        Logger.log(LogLevelEnum.DEBUG, "LAUNCH_CHAT", "🚀 launchChat called with triggerDialogueId: $triggerDialogueId")
        SentryHelper.addBreadcrumb(
            "lifecycle",
            "launchChat called",
            null,
            mapOf("triggerDialogueId" to (triggerDialogueId ?: "none"))
        )
        Logger.log(LogLevelEnum.DEBUG, "LAUNCH_CHAT", "🔍 SDK initialized: ${session.isSDKInitialized.value == true}")
        Logger.log(LogLevelEnum.DEBUG, "LAUNCH_CHAT", "🔍 Current connection state: ${session.connectionState.value}")

        // Comparing with true treats anything but true, including null, as not initialized.
        if (session.isSDKInitialized.value == true) {
            if (triggerDialogueId != null) {
                Logger.log(LogLevelEnum.DEBUG, "LAUNCH_CHAT", "📋 Setting up trigger dialogue: $triggerDialogueId")
                // A null id leaves any trigger stored earlier in place rather than clearing it.
                LifecycleVars.triggerDialogueId = triggerDialogueId
            }

            Logger.log(LogLevelEnum.DEBUG, "LAUNCH_CHAT", "🎬 About to call displayChat()")
            // displayChat() runs before connectSDK(), so the screen opens even when the connect is
            // then queued behind a cancellation or dropped as a duplicate.
            displayChat(context = context)
            Logger.log(LogLevelEnum.DEBUG, "LAUNCH_CHAT", "✅ displayChat() completed")

            Logger.log(LogLevelEnum.DEBUG, "LAUNCH_CHAT", "🔌 About to call connectSDK()")
            connectSDK(triggerDialogueId = triggerDialogueId)
            Logger.log(LogLevelEnum.DEBUG, "LAUNCH_CHAT", "✅ connectSDK() completed")
        } else {
            Logger.log(LogLevelEnum.WARNING, "LAUNCH_CHAT", "⚠️ SDK not initialized, cannot launch chat")
        }
        Logger.log(LogLevelEnum.DEBUG, "LAUNCH_CHAT", "🏁 launchChat method completed")
    }

    override fun callHandover(handoverListener: CallbackHandover) {
        // Only stores the listener; its callHandover() runs when something invokes
        // handoverCallback.
        handoverCallback = { handoverListener.callHandover() }
    }

    override fun setNewContext(context: Map<String, String>) {
        // The whole map replaces the previous one; keys are not merged.
        LifecycleVars.kindlyContext = context
    }

    override fun clearNewContext() {
        LifecycleVars.kindlyContext = null
    }

    override fun sendMessage(message: String, newContext: Map<String, String>?): Deferred<MessageChat> {
        // The Deferred is returned straight from chatViewModel.postMessage, so its completion and
        // failures come from there.
        return SDKDependencies.chatViewModel.postMessage(message, newContext)
    }

    /**
     * Only the NATIVE branch exists: it asks Navigation to show the chat, marks the bot displayed,
     * then emits an OPEN_CHAT_BUBBLE UI event and records a "chat" screen view. Exceptions from
     * the event or metrics part are logged and swallowed, so they do not undo the navigation or
     * the displayed flag set before them.
     */
    override fun displayChat(context: Context) {

        Logger.log(LogLevelEnum.DEBUG, "DISPLAY_CHAT", "🚀 displayChat called with behavior type: $behaviorType")
        Logger.log(LogLevelEnum.DEBUG, "DISPLAY_CHAT", "🔍 Current connection state: ${session.connectionState.value}")
        Logger.log(LogLevelEnum.DEBUG, "DISPLAY_CHAT", "🔍 SDK initialized: ${session.isSDKInitialized.value == true}")

        when (behaviorType) {
            BehaviorType.NATIVE -> {
                Logger.log(LogLevelEnum.DEBUG, "DISPLAY_CHAT", "📱 Using NATIVE behavior - about to call Navigation.displayChat")
                Navigation.displayChat(context = context)
                // Set after navigation, so observers of isBotDisplayedFlow see true only once the
                // chat screen has been requested.
                session.isBotDisplayedFlow.value = true
                Logger.log(LogLevelEnum.DEBUG, "DISPLAY_CHAT", "✅ Navigation.displayChat completed")
                Logger.log(LogLevelEnum.DEBUG, "DISPLAY_CHAT", "✅ Chat display initiated")
                try {
                    // A missing chat id becomes an empty string in the event; the timestamp is
                    // seconds as a Double, so 12345 ms becomes 12.345.
                    val action = KindlyEventUIAction(
                        KindlyUIActionType.OPEN_CHAT_BUBBLE,
                        "user",
                        session.chatId ?: "",
                        mapOf(
                            "timestamp" to System.currentTimeMillis() / 1000.0,
                            "sessionId" to (session.chatId ?: "")
                        )
                    )
                    Logger.log(LogLevelEnum.VERBOSE, TAG, "about to emit open chat bubble UI event")
                    // Emission sits inside the try, so if it throws, the screen-view metric below
                    // is skipped too.
                    KindlyEventManager.emitUI(action)
                    Logger.log(LogLevelEnum.VERBOSE, TAG, "open chat bubble UI event emitted successfully")

                    // Track chat screen view
                    MetricsService.trackScreenView(screenName = "chat")
                } catch (e: Exception) {
                    ExceptionLogHelper.logException(e, StringBuilder("error in open chat bubble UI event emission: "), Logger, LogLevelEnum.ERROR, TAG)
                }
            }
        }
    }

    /**
     * Dismisses the chat UI while keeping the connection: it moves to the main thread if needed,
     * emits CLOSE_CHAT_BUBBLE with the time since SDK initialization, records a screen view,
     * finishes the stored activity and resets the display flags.
     */
    override fun close() {
        // Called from another thread, it reposts itself to the main looper and returns at once, so
        // the caller cannot wait for it; the activity finish and flow updates below therefore run
        // only on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post {
                close()
            }
            return
        }

        Logger.log(LogLevelEnum.DEBUG, TAG, "🪟 close() called - dismissing UI only (does not end session, does not disconnect Pusher)")
        SentryHelper.addBreadcrumb(
            "cancel_flow",
            "close() called - finishing activity",
            null,
            mapOf(
                "mainActivityExists" to (LifecycleVars.mainActivity != null).toString(),
                "isCancellationInProgress" to LifecycleVars.isCancellationInProgress.get().toString(),
                "chatWasEnded" to LifecycleVars.chatWasEnded.toString()
            )
        )

        try {
            // Falls back to now when the initialization date is missing, which makes the duration
            // 0.
            val sessionStartTime = session.sdkInitializationDate?.time ?: System.currentTimeMillis()
            val currentTime = System.currentTimeMillis()
            // Measured from SDK initialization, not from when the chat was opened; initialized at
            // 0 ms and closed at 90500 ms gives a duration of 90.5.
            val durationMillis = currentTime - sessionStartTime
            val durationInSeconds = durationMillis / 1000.0

            val action = KindlyEventUIAction(
                KindlyUIActionType.CLOSE_CHAT_BUBBLE,
                "user",
                session.chatId ?: "",
                mapOf(
                    "timestamp" to currentTime / 1000.0,
                    "sessionId" to (session.chatId ?: ""),
                    "duration" to durationInSeconds
                )
            )
            Logger.log(LogLevelEnum.VERBOSE, TAG, "about to emit close chat bubble UI event")
            KindlyEventManager.emitUI(action)
            Logger.log(LogLevelEnum.VERBOSE, TAG, "close chat bubble UI event emitted successfully")

            // Track screen view with time spent in chat screen
            val timeSpentSeconds = (durationMillis / 1000).toInt()
            MetricsService.trackScreenView(screenName = "chat", timeSpentSeconds = timeSpentSeconds)
        } catch (e: Exception) {
            ExceptionLogHelper.logException(e, StringBuilder("error in close chat bubble UI event emission: "), Logger, LogLevelEnum.ERROR, TAG)
        }

        // With no stored activity nothing is finished, but the flags below are still reset.
        LifecycleVars.mainActivity?.finish()
        session.isBotDisplayedFlow.value = false
        // Both flags are reset even if the event code above threw, because that block catches its
        // own exceptions.
        session.currentScreenFlow.value = KindlyScreen.NONE
    }

    /**
     * Ends the conversation but leaves the SDK initialized. It claims isCancellationInProgress
     * atomically, cancels any chat initialization, marks the chat ended, emits END_CHAT and
     * CLOSE_CHAT_BUBBLE, records the session end, then asks chatManager to disconnect. The
     * returned Deferred completes when the disconnect callback runs or when a 2-second timer
     * fires, whichever comes first, and the UI is closed on either path unless a connect request
     * was queued meanwhile.
     */
    override fun endChat(): Deferred<Unit> {
        Logger.log(LogLevelEnum.DEBUG, "END_CHAT", "🚀 endChat() called - disconnecting chat session")
        val deferred = CompletableDeferred<Unit>()

        // compareAndSet lets only the caller that flips false to true go on; repeated or
        // concurrent calls get an already completed Deferred without waiting for the first call's
        // disconnect.
        if (!LifecycleVars.isCancellationInProgress.compareAndSet(false, true)) {
            Logger.log(LogLevelEnum.DEBUG, "END_CHAT", "⚠️ Cancellation already in progress, skipping duplicate endChat call")
            SentryHelper.addBreadcrumb("cancel_flow", "endChat() skipped - cancellation already in progress", null)
            deferred.complete(Unit)
            return deferred
        }

        // Snapshots the state after the flag is claimed and before anything is torn down.
        SentryHelper.addBreadcrumb(
            "cancel_flow",
            "endChat() started",
            null,
            mapOf(
                "connectionState" to session.connectionState.value.toString(),
                "isSDKInitialized" to session.isSDKInitialized.value.toString(),
                "chatId" to (session.chatId ?: "null"),
                "messageCount" to session.messages.value.size.toString()
            )
        )
        Logger.log(LogLevelEnum.DEBUG, "END_CHAT", "🔍 Current connection state: ${session.connectionState.value}")
        Logger.log(LogLevelEnum.DEBUG, "END_CHAT", "🔍 SDK initialized: ${session.isSDKInitialized.value == true}")

        // Setting chatWasEnded forces the next connectSDK() through the view-model reset even if
        // the connection state still reads CONNECTED or CONNECTING.
        SDKDependencies.chatViewModel.cancelInitialization()
        LifecycleVars.chatWasEnded = true

        try {
            val endChatAction = KindlyEventUIAction(
                KindlyUIActionType.END_CHAT,
                "user",
                session.chatId ?: "",
                mapOf(
                    "timestamp" to System.currentTimeMillis() / 1000.0,
                    "sessionId" to (session.chatId ?: ""),
                    "reason" to "user_ended"
                )
            )
            Logger.log(LogLevelEnum.DEBUG, "END_CHAT", "🎯 About to emit end chat UI event")
            // END_CHAT goes out before CLOSE_CHAT_BUBBLE, and both before the disconnect starts,
            // so listeners hear of the end while the connection may still be up.
            KindlyEventManager.emitUI(endChatAction)
            Logger.log(LogLevelEnum.DEBUG, "END_CHAT", "🎯 End chat UI event emitted successfully")

            val closeAction = KindlyEventUIAction(
                KindlyUIActionType.CLOSE_CHAT_BUBBLE,
                "user",
                session.chatId ?: "",
                mapOf(
                    "timestamp" to System.currentTimeMillis() / 1000.0,
                    "sessionId" to (session.chatId ?: "")
                )
            )
            Logger.log(LogLevelEnum.DEBUG, "END_CHAT", "🎯 About to emit close chat bubble UI event")
            KindlyEventManager.emitUI(closeAction)
            Logger.log(LogLevelEnum.DEBUG, "END_CHAT", "🎯 Close chat bubble UI event emitted successfully")

            val sessionStartTime = session.sdkInitializationDate?.time ?: System.currentTimeMillis()
            // Whole seconds since SDK initialization, truncated, so 5999 ms gives 5.
            val durationSeconds = ((System.currentTimeMillis() - sessionStartTime) / 1000).toInt()
            MetricsService.trackSessionEnd("user_ended", durationSeconds)
        } catch (e: Exception) {
            ExceptionLogHelper.logException(e, StringBuilder("🎯 ERROR in UI event emission: "), Logger, LogLevelEnum.ERROR, "END_CHAT")
            // Failures here are reported but do not stop the disconnect below.
            SentryHelper.reportError(e, tags = mapOf("action" to "end_chat_event_emission"))
        }

        // Force the close if the disconnect callback does not arrive in time
        val timeoutJob = CoroutineScope(Dispatchers.Main).launch {
            // The timer runs on the main dispatcher in a new scope tied to no lifecycle; when the
            // disconnect callback cancels it during delay(), it stops before touching any state.
            delay(2000)
            // Checks the flag because something else may have cleared it during the 2 s, such as
            // kill(); in that case the timer only completes the Deferred.
            if (LifecycleVars.isCancellationInProgress.get()) {
                Logger.log(LogLevelEnum.WARNING, "END_CHAT", "⏰ Disconnect timeout reached (2s), forcing close")
                SentryHelper.captureMessage(
                    "endChat disconnect timeout - forcing close after 2s",
                    null,
                    mapOf(
                        "action" to "cancel_timeout",
                        "component" to "endChat"
                    )
                )
                // Cleared so later connectSDK() calls are no longer queued behind this
                // cancellation.
                LifecycleVars.isCancellationInProgress.set(false)
                // When a connect was queued during cancellation, the UI is left open for that new
                // chat.
                if (LifecycleVars.pendingConnectRequest != null) {
                    Logger.log(LogLevelEnum.DEBUG, "END_CHAT", "⏰ Pending connect request exists, skipping close()")
                } else {
                    close()
                }
            }
            deferred.complete(Unit)
        }

        chatManager.disconnect {
            // Cancelling the timer first keeps the forced close from running again after a normal
            // disconnect.
            timeoutJob.cancel()
            Logger.log(LogLevelEnum.DEBUG, "END_CHAT", "🔌 Disconnect completed")
            SentryHelper.addBreadcrumb(
                "cancel_flow",
                "endChat() disconnect callback - completed",
                null,
                mapOf(
                    "pendingConnectRequest" to (LifecycleVars.pendingConnectRequest != null).toString(),
                    "connectionState" to session.connectionState.value.toString()
                )
            )
            if (LifecycleVars.pendingConnectRequest != null) {
                Logger.log(LogLevelEnum.DEBUG, "END_CHAT", "🔄 Pending connect request exists, skipping close() - new chat will handle UI")
            } else {
                Logger.log(LogLevelEnum.DEBUG, "END_CHAT", "🔌 No pending connect request, closing UI")
                close()
            }
            Logger.log(LogLevelEnum.DEBUG, "END_CHAT", "🏁 endChat() completed - chat disconnected, SDK remains initialized")
            // Completes the same Deferred the timer would; a second complete() on a
            // CompletableDeferred has no effect, so whichever path runs first decides.
            deferred.complete(Unit)
        }
        return deferred
    }

    /**
     * Brings the SDK back to an uninitialized state. It blocks the calling thread until
     * settingsEventsFlow.cancelChat() returns, clears Session's initialization flag and
     * LifecycleVars, emits END_CHAT and CLOSE_CHAT_BUBBLE, records a "killed" session end and
     * calls close(). All of this happens before returning, so the Deferred is already complete.
     */
    override fun kill(): Deferred<Unit> {
        Logger.log(LogLevelEnum.DEBUG, "KILL", "🚀 kill() called - completely terminating SDK")
        SentryHelper.addBreadcrumb("lifecycle", "kill called", null)
        Logger.log(LogLevelEnum.DEBUG, "KILL", "🔍 Current connection state: ${session.connectionState.value}")
        Logger.log(LogLevelEnum.DEBUG, "KILL", "🔍 SDK initialized: ${session.isSDKInitialized.value == true}")

        val settingsEventsFlow = SDKDependencies.settingsEventsFlow
        Logger.log(LogLevelEnum.DEBUG, "KILL", "📤 About to emit CancelChat event and wait for completion")
        // runBlocking waits on this thread for the suspend call to finish before any state below
        // is reset.
        runBlocking {
            settingsEventsFlow.cancelChat()
        }
        Logger.log(LogLevelEnum.DEBUG, "KILL", "✅ CancelChat event processing completed")

        LifecycleVars.chatWasEnded = true
        Logger.log(LogLevelEnum.DEBUG, "KILL", "🔄 Resetting SDK initialization flag")
        // After this, launchChat() and handleUrl() do nothing, and the companion's start() takes
        // the full initialization path even for the same bot key.
        session.isSDKInitialized.value = false
        session.completeBotInitialization()
        LifecycleVars.clear()
        // Reset explicitly after clear(): a connect queued before kill is dropped, and the next
        // endChat() is not skipped as a duplicate.
        LifecycleVars.isCancellationInProgress.set(false)
        LifecycleVars.pendingConnectRequest = null
        LifecycleVars.hasShownComplianceBanner = false
        LifecycleVars.hasAcceptedCompliance = false
        Logger.log(LogLevelEnum.DEBUG, "KILL", "🔄 Reset compliance flags for new session")

        try {
            // session.chatId is read only now, after cleanup, so the events carry whatever the
            // cleanup left there.
            val endChatAction = KindlyEventUIAction(
                KindlyUIActionType.END_CHAT,
                "user",
                session.chatId ?: "",
                mapOf(
                    "timestamp" to System.currentTimeMillis() / 1000.0,
                    "sessionId" to (session.chatId ?: ""),
                    "reason" to "user_killed"
                )
            )
            Logger.log(LogLevelEnum.DEBUG, "KILL", "🎯 About to emit end chat UI event (after cleanup)")
            KindlyEventManager.emitUI(endChatAction)
            Logger.log(LogLevelEnum.DEBUG, "KILL", "🎯 End chat UI event emitted successfully")

            val closeAction = KindlyEventUIAction(
                KindlyUIActionType.CLOSE_CHAT_BUBBLE,
                "user",
                session.chatId ?: "",
                mapOf(
                    "timestamp" to System.currentTimeMillis() / 1000.0,
                    "sessionId" to (session.chatId ?: "")
                )
            )
            Logger.log(LogLevelEnum.DEBUG, "KILL", "🎯 About to emit close chat bubble UI event (after cleanup)")
            KindlyEventManager.emitUI(closeAction)
            Logger.log(LogLevelEnum.DEBUG, "KILL", "🎯 Close chat bubble UI event emitted successfully")

            val sessionStartTime = session.sdkInitializationDate?.time ?: System.currentTimeMillis()
            val durationSeconds = ((System.currentTimeMillis() - sessionStartTime) / 1000).toInt()
            // "killed" tells this end apart from endChat()'s "user_ended" in metrics.
            MetricsService.trackSessionEnd("killed", durationSeconds)
        } catch (e: Exception) {
            ExceptionLogHelper.logException(e, StringBuilder("🎯 ERROR in UI event emission: "), Logger, LogLevelEnum.ERROR, "KILL")
            SentryHelper.reportError(e, tags = mapOf("action" to "kill_event_emission"))
        }

        Logger.log(LogLevelEnum.DEBUG, "KILL", "🚪 About to call close()")
        // close() finishes the activity; called from another thread it is reposted, so it may run
        // after kill() has returned.
        close()
        Logger.log(LogLevelEnum.DEBUG, "KILL", "🏁 kill() completed - SDK completely terminated")
        return CompletableDeferred(Unit)
    }

    override fun triggerDialogue(id: String) {
        // Sends the trigger through networkCalls with no check of connection state; handleUrl()
        // calls this only when already CONNECTED.
        networkCalls.triggerDialogue(id)
    }

    override fun clearTriggerDialog() {
        // Clears only the stored trigger id; the companion's clearTriggerDialog() calls
        // LifecycleVars.resetGreetings() instead and does not reach this method.
        LifecycleVars.triggerDialogueId = null
    }

    override fun handleUrl(context: Context, uri: Uri): Boolean {
        if (uri.scheme != "kindly") return false
        if (uri.host != "chat") return false
        val pathSegments = uri.pathSegments
        // getOrNull avoids an index exception, since the size check below has not run yet.
        val dialogueId = pathSegments.getOrNull(1)
        if (pathSegments.size != 2 || pathSegments[0] != "dialogue" || dialogueId.isNullOrEmpty()) return false
        if (session.isSDKInitialized.value != true) {
            Logger.log(LogLevelEnum.WARNING, TAG, "⚠️ handleUrl() called before start() - please call start() first to initialize the SDK")
            return false
        }
        // Same value as dialogueId, already known to be non-empty here.
        val dialogueIdFromUrl = pathSegments[1]
        // CONNECTING counts as not connected and goes through launchChat(), whose connectSDK()
        // leaves the running connect alone and fetches latest messages unless chatWasEnded forces
        // a reset.
        if (session.connectionState.value == KindlyConnectionState.CONNECTED) {
            triggerDialogue(dialogueIdFromUrl)
        } else {
            launchChat(context, dialogueIdFromUrl)
        }
        return true
    }

    override fun saveNotificationToken(token: String) {
        // Passes the token straight on; the companion also keeps its own copy, so a token given
        // before start() is applied during initialization.
        chatManager.setNotificationToken(token)
    }

    override fun setCustomTheme(theme: no.ixvora.chatsdk.chat.presentation.theme.KindlyThemeColors) {
        // Instance theme setters write through config, while the companion's versions call
        // ThemeManager directly.
        config.setCustomTheme(theme)
    }

    override fun setCustomTheme(
        background: androidx.compose.ui.graphics.Color?,
        botMessageBackground: androidx.compose.ui.graphics.Color?,
        botMessageText: androidx.compose.ui.graphics.Color?,
        buttonBackground: androidx.compose.ui.graphics.Color?,
        buttonOutline: androidx.compose.ui.graphics.Color?,
        buttonText: androidx.compose.ui.graphics.Color?,
        chatLogElements: androidx.compose.ui.graphics.Color?,
        headerBackground: androidx.compose.ui.graphics.Color?,
        headerText: androidx.compose.ui.graphics.Color?,
        inputBackground: androidx.compose.ui.graphics.Color?,
        inputText: androidx.compose.ui.graphics.Color?,
        userMessageBackground: androidx.compose.ui.graphics.Color?,
        userMessageText: androidx.compose.ui.graphics.Color?,
        maintenanceHeaderBackground: androidx.compose.ui.graphics.Color?
    ) {
        // Each colour, null included, is forwarded unchanged; what a null colour means is decided
        // by config.setCustomTheme.
        config.setCustomTheme(
            background = background,
            botMessageBackground = botMessageBackground,
            botMessageText = botMessageText,
            buttonBackground = buttonBackground,
            buttonOutline = buttonOutline,
            buttonText = buttonText,
            chatLogElements = chatLogElements,
            headerBackground = headerBackground,
            headerText = headerText,
            inputBackground = inputBackground,
            inputText = inputText,
            userMessageBackground = userMessageBackground,
            userMessageText = userMessageText,
            maintenanceHeaderBackground = maintenanceHeaderBackground
        )
    }

    override fun clearCustomTheme() {
        config.clearCustomTheme()
    }

    /**
     * Hides or shows the chat input field.
     */
    fun setInputFieldHidden(hidden: Boolean) {
        // Stored in Session; getInputFieldHidden() exposes session.inputFieldHiddenFlow so
        // observers can follow changes.
        session.inputFieldHidden = hidden
    }

    /**
     * Check if the chat input field is hidden.
     */
    fun isInputFieldHidden(): Boolean {
        return session.inputFieldHidden
    }

    /**
     * Flow that emits when the input field hidden state changes.
     */
    fun getInputFieldHidden(): Flow<Boolean> {
        return session.inputFieldHiddenFlow
    }

    /**
     * Calling this on an instance has no effect; the instance was already fully set up by its
     * constructor.
     */
    override fun start(
        application: Application,
        botKey: String,
        languageCode: String,
        market: String,
        authTokenProvider: KindlyAuthTokenProvider?,
        authTokenCallback: ((String) -> Deferred<String>)?,
        authCredentialsProvider: KindlyAuthCredentialsProvider?,
    ) {
        // Initialization is handled by the companion's start()
    }

    /**
     * Performs authentication using the configured auth provider.
     *
     * @return A [Deferred] that completes when authentication finishes.
     *         It completes exceptionally with [IllegalStateException] when no auth provider is configured.
     */
    override fun authenticate(): Deferred<Unit> {
        val deferred = CompletableDeferred<Unit>()

        // Checked synchronously, so a missing provider fails the Deferred before any coroutine
        // starts.
        if (!coreConfig.hasAuthProvider) {
            Logger.log(LogLevelEnum.WARNING, TAG, "authenticate() called with no auth provider configured")
            deferred.completeExceptionally(IllegalStateException("No auth provider configured"))
            return deferred
        }

        // Runs in a new Default-dispatcher scope tied to no lifecycle; any Exception from
        // chatManager.authenticate() becomes the Deferred's failure instead of being thrown on the
        // caller's thread.
        CoroutineScope(Dispatchers.Default).launch {
            try {
                SDKDependencies.chatManager.authenticate()
                deferred.complete(Unit)
            } catch (e: Exception) {
                deferred.completeExceptionally(e)
            }
        }

        return deferred
    }

    /**
     * Clears the authentication state.
     *
     * @return A [Deferred] that completes when deauthentication finishes.
     */
    override fun deauthenticate(): Deferred<Unit> {
        val deferred = CompletableDeferred<Unit>()

        // Unlike authenticate(), there is no provider check, so every call reaches
        // chatManager.deauthenticate().
        CoroutineScope(Dispatchers.Default).launch {
            try {
                SDKDependencies.chatManager.deauthenticate()
                deferred.complete(Unit)
            } catch (e: Exception) {
                deferred.completeExceptionally(e)
            }
        }

        return deferred
    }

    fun setNotificationToken(token: String) {
        // Has the same effect as saveNotificationToken() on the instance; the companion calls this
        // one when replaying a kept token.
        chatManager.setNotificationToken(token)
    }

    override fun handleNotification(remoteMessage: RemoteMessage) {
        // Both notification methods delegate to chatManager, which decides whether a message
        // belongs to the SDK.
        chatManager.handleNotification(remoteMessage)
    }

    override fun isKindlyNotification(remoteMessage: RemoteMessage): Boolean {
        return chatManager.isKindlyNotification(remoteMessage)
    }

    override fun setLanguage(languageCode: String) {
        try {
            // Dependencies are read from SDKDependencies at call time rather than from this
            // instance's fields.
            val cacheSettings = SDKDependencies.cacheSettings
            val networkCalls = SDKDependencies.networkCalls
            val settingsEventsFlow = SDKDependencies.settingsEventsFlow
            // The language code is updated only after the settings for it are fetched and cached,
            // so a failed fetch leaves the previous language. The outer catch covers only resolving
            // dependencies and launching. Errors in getSettings() or saveSettings() arise inside
            // the coroutine, after this method has returned, and are caught there.
            GlobalScope.launch {
                try {
                    // Settings are cached and languageCode set before emitSettingsUpdated, so
                    // listeners reacting to the event already see the new language and cached
                    // settings.
                    val settings = networkCalls.getSettings(languageCode)
                    cacheSettings.saveSettings(settings)
                    coreConfig.languageCode = languageCode
                    settingsEventsFlow.emitSettingsUpdated(settings)
                } catch (e: Exception) {
                    ExceptionLogHelper.logException(e, StringBuilder("error updating language: "), Logger, LogLevelEnum.ERROR, TAG)
                    SentryHelper.reportError(e, tags = mapOf("action" to "update_language"))
                }
            }
        } catch (e: Exception) {
            ExceptionLogHelper.logException(e, StringBuilder("error updating language: "), Logger, LogLevelEnum.ERROR, TAG)
            SentryHelper.reportError(e, tags = mapOf("action" to "update_language"))
        }
    }

    /**
     * Holds the single shared instance plus settings given before start(). pendingCrashReporting
     * starts as true rather than null, so the first initialization turns crash reporting on unless
     * the host changed it beforehand.
     */
    companion object : EntryPoint {
        /**
         * Every accessor guards with ::shared.isInitialized, which stays true after kill(); only
         * Session's flag shows that the SDK was killed.
         */
        lateinit var shared: ChatKindlySDK
        private var pendingCrashReporting: Boolean? = true
        /**
         * null means nothing is pending; a value set before start() is applied and then cleared in
         * performInitialization().
         */
        private var pendingVerboseLogging: Boolean? = null

        /**
         * Unlike the pending flags this is never cleared, so each initialization, including one
         * after a bot-key change, re-applies the last token.
         */
        private var retainedNotificationToken: String? = null

        private var _allowCameraAccess: Boolean = false
        private var _allowPhotoLibraryAccess: Boolean = false

        /**
         * Before start() these getters return empty flows that complete at once; a collector
         * obtained early does not later switch to the shared instance's events.
         */
        override val events: Flow<KindlyEvent>
            get() = if (::shared.isInitialized) shared.events else kotlinx.coroutines.flow.emptyFlow()

        override val state: Flow<KindlyEventState>
            get() = if (::shared.isInitialized) shared.state else kotlinx.coroutines.flow.emptyFlow()

        /**
         * Handles three cases: the same bot key on an initialized SDK returns at once; a different
         * bot key ends the current chat, clears the flag and rebuilds; anything else, including a
         * call after kill(), initializes from scratch. Every path but the first builds a new
         * instance and replaces shared.
         */
        override fun start(
            application: Application,
            botKey: String,
            languageCode: String,
            market: String,
            authTokenProvider: KindlyAuthTokenProvider?,
            authTokenCallback: ((String) -> Deferred<String>)?,
            authCredentialsProvider: KindlyAuthCredentialsProvider?,
        ) {
            // Check if already initialized with same bot key
            if (::shared.isInitialized &&
                shared.session.isSDKInitialized.value == true &&
                shared.coreConfig.botKey == botKey) {
                // Only botKey is compared, so the language, market and auth arguments of a
                // repeated call are ignored in this case.
                Logger.log(LogLevelEnum.INFO, "ChatKindlySDK", "SDK already initialized with same bot key ($botKey), skipping duplicate initialization")
                return
            }

            // Handle bot key change - requires complete SDK reinitialization
            if (::shared.isInitialized &&
                shared.session.isSDKInitialized.value == true &&
                shared.coreConfig.botKey != botKey) {
                // The Deferred from endChat() is not awaited here; initialization continues while
                // that disconnect is still pending.
                Logger.log(LogLevelEnum.INFO, "ChatKindlySDK", "bot key changed from ${shared.coreConfig.botKey} to $botKey, performing complete reinitialization")

                // End current chat if active
                shared.endChat()

                // Reset initialization state
                shared.session.isSDKInitialized.value = false

                // Proceed with normal initialization below
            }

            // Reached on a first start, a restart after kill(), or a bot-key change.
            performInitialization(application, botKey, languageCode, market, authTokenProvider, authTokenCallback, authCredentialsProvider)
        }

        override fun authenticate(): Deferred<Unit> {
            // Fails with IllegalStateException before start(); after start the instance version
            // runs, which also fails when no auth provider was configured.
            return if (::shared.isInitialized) {
                shared.authenticate()
            } else {
                Logger.log(LogLevelEnum.WARNING, "KindlySDK", "⚠️ authenticate() called before start() - please call start() first to initialize the SDK")
                CompletableDeferred<Unit>().apply {
                    completeExceptionally(IllegalStateException("SDK not started"))
                }
            }
        }

        /**
         * Clears the authentication state.
         *
         * @return A [Deferred] that completes when deauthentication finishes.
         *         It completes exceptionally when the SDK has not been started.
         */
        override fun deauthenticate(): Deferred<Unit> {
            return if (::shared.isInitialized) {
                shared.deauthenticate()
            } else {
                Logger.log(LogLevelEnum.WARNING, "KindlySDK", "⚠️ deauthenticate() called before start() - please call start() first to initialize the SDK")
                CompletableDeferred<Unit>().apply {
                    completeExceptionally(IllegalStateException("SDK not started"))
                }
            }
        }

        override fun launchChat(context: Context, triggerDialogueId: String?) {
            // Like most forwarders below, this only logs when called before start(); nothing is
            // queued to run later.
            if (::shared.isInitialized) {
                shared.launchChat(context, triggerDialogueId)
            } else {
                Logger.log(LogLevelEnum.WARNING, "KindlySDK", "⚠️ launchChat() called before start() - please call start() first to initialize the SDK")
            }
        }

        override fun callHandover(handoverListener: CallbackHandover) {
            if (::shared.isInitialized) {
                shared.callHandover(handoverListener)
            } else {
                Logger.log(LogLevelEnum.WARNING, "KindlySDK", "⚠️ callHandover() called before start() - please call start() first to initialize the SDK")
            }
        }

        override fun setNewContext(context: Map<String, String>) {
            if (::shared.isInitialized) {
                shared.setNewContext(context)
            } else {
                Logger.log(LogLevelEnum.WARNING, "KindlySDK", "⚠️ setNewContext() called before start() - please call start() first to initialize the SDK")
            }
        }

        override fun clearNewContext() {
            if (::shared.isInitialized) {
                shared.clearNewContext()
            } else {
                Logger.log(LogLevelEnum.WARNING, "KindlySDK", "⚠️ clearNewContext() called before start() - please call start() first to initialize the SDK")
            }
        }

        override fun sendMessage(message: String, newContext: Map<String, String>?): Deferred<MessageChat> {
            // Fails with KindlySDKError.SDKNotInitialized before start(), where authenticate() and
            // deauthenticate() use IllegalStateException.
            return if (::shared.isInitialized) {
                shared.sendMessage(message, newContext)
            } else {
                Logger.log(LogLevelEnum.WARNING, "KindlySDK", "⚠️ sendMessage() called before start() - please call start() first to initialize the SDK")
                CompletableDeferred<MessageChat>().apply {
                    completeExceptionally(KindlySDKError.SDKNotInitialized)
                }
            }
        }

        override fun displayChat(context: Context) {
            if (::shared.isInitialized) {
                shared.displayChat(context)
            } else {
                Logger.log(LogLevelEnum.WARNING, "KindlySDK", "⚠️ displayChat() called before start() - please call start() first to initialize the SDK")
            }
        }

        override fun close() {
            if (::shared.isInitialized) {
                shared.close()
            } else {
                Logger.log(LogLevelEnum.WARNING, "KindlySDK", "⚠️ close() called before start() - please call start() first to initialize the SDK")
            }
        }

        override fun endChat(): Deferred<Unit> {
            // Before start() there is nothing to end, so an already completed Deferred is returned
            // rather than a failed one.
            return if (::shared.isInitialized) {
                shared.endChat()
            } else {
                Logger.log(LogLevelEnum.WARNING, "KindlySDK", "⚠️ endChat() called before start() - no active session to end")
                CompletableDeferred(Unit) // Return completed deferred
            }
        }

        override fun kill(): Deferred<Unit> {
            // Before start() there is nothing to tear down, so it returns an already completed
            // Deferred.
            return if (::shared.isInitialized) {
                shared.kill()
            } else {
                Logger.log(LogLevelEnum.WARNING, "KindlySDK", "⚠️ kill() called before start() - no active session to kill")
                CompletableDeferred(Unit) // Return completed deferred
            }
        }

        override fun triggerDialogue(id: String) {
            if (::shared.isInitialized) {
                shared.triggerDialogue(id)
            } else {
                Logger.log(LogLevelEnum.WARNING, "KindlySDK", "⚠️ triggerDialogue() called before start() - please call start() first to initialize the SDK")
            }
        }

        override fun clearTriggerDialog() {
            // Does not check shared or delegate to it; it calls LifecycleVars.resetGreetings()
            // directly, so it also runs before start().
            LifecycleVars.resetGreetings()
        }

        override fun handleUrl(context: Context, uri: Uri): Boolean {
            // Before start() a matching link is not handled and false is returned, the same result
            // as for a link that does not match.
            return if (::shared.isInitialized) {
                shared.handleUrl(context, uri)
            } else {
                Logger.log(LogLevelEnum.WARNING, "KindlySDK", "⚠️ handleUrl() called before start() - please call start() first to initialize the SDK")
                false
            }
        }

        override fun saveNotificationToken(token: String) {
            // Kept even while the SDK is running, so the token survives a later reinitialization;
            // before start() it is only kept.
            retainedNotificationToken = token
            if (::shared.isInitialized) {
                shared.setNotificationToken(token)
            }
        }

        override fun handleNotification(remoteMessage: RemoteMessage) {
            if (::shared.isInitialized) {
                shared.handleNotification(remoteMessage)
            } else {
                Logger.log(LogLevelEnum.WARNING, "KindlySDK", "⚠️ handleNotification() called before start() - please call start() first to initialize the SDK")
            }
        }

        override fun isKindlyNotification(remoteMessage: RemoteMessage): Boolean {
            // Returns false before start(), so no message is claimed until an instance exists.
            return if (::shared.isInitialized) {
                shared.isKindlyNotification(remoteMessage)
            } else {
                Logger.log(LogLevelEnum.WARNING, "KindlySDK", "⚠️ isKindlyNotification() called before start() - please call start() first to initialize the SDK")
                false
            }
        }

        override fun setCustomTheme(theme: no.ixvora.chatsdk.chat.presentation.theme.KindlyThemeColors) {
            // Theme calls on the companion work before start() because they go to ThemeManager
            // rather than to shared.
            no.ixvora.chatsdk.chat.presentation.theme.ThemeManager.setUserTheme(theme)
        }

        override fun setCustomTheme(
            background: androidx.compose.ui.graphics.Color?,
            botMessageBackground: androidx.compose.ui.graphics.Color?,
            botMessageText: androidx.compose.ui.graphics.Color?,
            buttonBackground: androidx.compose.ui.graphics.Color?,
            buttonOutline: androidx.compose.ui.graphics.Color?,
            buttonText: androidx.compose.ui.graphics.Color?,
            chatLogElements: androidx.compose.ui.graphics.Color?,
            headerBackground: androidx.compose.ui.graphics.Color?,
            headerText: androidx.compose.ui.graphics.Color?,
            inputBackground: androidx.compose.ui.graphics.Color?,
            inputText: androidx.compose.ui.graphics.Color?,
            userMessageBackground: androidx.compose.ui.graphics.Color?,
            userMessageText: androidx.compose.ui.graphics.Color?,
            maintenanceHeaderBackground: androidx.compose.ui.graphics.Color?
        ) {
            // The fourteen colours are wrapped in one CustomKindlyTheme and set through the same
            // ThemeManager.setUserTheme() as the overload above.
            no.ixvora.chatsdk.chat.presentation.theme.ThemeManager.setUserTheme(
                no.ixvora.chatsdk.chat.presentation.theme.CustomKindlyTheme(
                    background = background,
                    botMessageBackground = botMessageBackground,
                    botMessageText = botMessageText,
                    buttonBackground = buttonBackground,
                    buttonOutline = buttonOutline,
                    buttonText = buttonText,
                    chatLogElements = chatLogElements,
                    headerBackground = headerBackground,
                    headerText = headerText,
                    inputBackground = inputBackground,
                    inputText = inputText,
                    userMessageBackground = userMessageBackground,
                    userMessageText = userMessageText,
                    maintenanceHeaderBackground = maintenanceHeaderBackground
                )
            )
        }

        override fun clearCustomTheme() {
            no.ixvora.chatsdk.chat.presentation.theme.ThemeManager.clearUserTheme()
        }

        override fun setLanguage(languageCode: String) {
            // Before start() the language change is dropped rather than kept for later.
            if (::shared.isInitialized) {
                shared.setLanguage(languageCode)
            } else {
                Logger.log(LogLevelEnum.WARNING, "KindlySDK", "⚠️ setLanguage() called before start() - please call start() first to initialize the SDK")
            }
        }

        /**
         * Reading config before start() throws IllegalStateException, unlike the other companion
         * properties, which fall back to defaults; a write before start() is dropped with a
         * warning.
         */
        override var config: KindlySDKConfig
            get() = if (::shared.isInitialized) {
                shared.config
            } else {
                throw IllegalStateException("KindlySDK not initialized - please call start() first")
            }
            set(value) {
                if (::shared.isInitialized) {
                    shared.config = value
                } else {
                    Logger.log(LogLevelEnum.WARNING, "KindlySDK", "⚠️ config setter called before start() - please call start() first to initialize the SDK")
                }
            }

        override var enableCrashReporting: Boolean
            get() = if (::shared.isInitialized) {
                shared.session.sendCrashReports
            } else {
                // Before start() this reports the value that will be applied at initialization.
                pendingCrashReporting ?: true
            }
            set(value) {
                if (::shared.isInitialized) {
                    shared.session.sendCrashReports = value
                } else {
                    pendingCrashReporting = value
                }
            }

        override var verboseLogging: Boolean
            get() = if (::shared.isInitialized) {
                shared.session.verboseLogging
            } else {
                false
            }
            set(value) {
                if (::shared.isInitialized) {
                    shared.session.verboseLogging = value
                } else {
                    // Kept until performInitialization() copies it into Session.
                    pendingVerboseLogging = value
                }
            }

        override var `interface`: KindlySDKInteraction?
            get() = if (::shared.isInitialized) {
                shared._kindlyInterface
            } else {
                null
            }
            set(value) {
                // Mirrors the instance setter, storing the value and then running the hook; before
                // start() the value is dropped, not kept.
                if (::shared.isInitialized) {
                    shared._kindlyInterface = value
                    shared.onKindlyInterfaceSet?.invoke(value)
                } else {
                    Logger.log(LogLevelEnum.WARNING, "KindlySDK", "⚠️ interface setter called before start() - please call start() first to initialize the SDK")
                }
            }

        /**
         * Builds a new instance with behavior NATIVE, then replays the values kept before start
         * into its Session. The pending flags are cleared after use, so they apply once, while the
         * notification token is replayed on every initialization.
         */
        private fun performInitialization(
            application: Application,
            botKey: String,
            languageCode: String,
            market: String,
            authTokenProvider: KindlyAuthTokenProvider?,
            authTokenCallback: ((String) -> Deferred<String>)?,
            authCredentialsProvider: KindlyAuthCredentialsProvider?,
        ) {
            Logger.log(LogLevelEnum.INFO, "ChatKindlySDK", "initializing SDK with bot key: $botKey, language: $languageCode, market: $market, behavior: NATIVE")
            // shared is assigned only after the constructor returns, so if the constructor throws,
            // shared keeps its previous instance or stays uninitialized.
            shared = ChatKindlySDK(application, botKey, languageCode, behaviorType = BehaviorType.NATIVE, authTokenCallback = authTokenCallback, authTokenProvider = authTokenProvider, authCredentialsProvider = authCredentialsProvider, market = market)

            // Apply pending crash reporting setting if set before initialization
            pendingCrashReporting?.let {
                shared.session.sendCrashReports = it
                pendingCrashReporting = null
            }

            pendingVerboseLogging?.let {
                shared.session.verboseLogging = it
                pendingVerboseLogging = null
            }

            retainedNotificationToken?.let {
                // Uses the instance's setNotificationToken(), which passes the token to
                // chatManager.
                shared.setNotificationToken(it)
            }
        }

        /**
         * Stricter than the ::shared.isInitialized checks in the forwarders: it also requires
         * SDKDependencies.isSetupComplete and Session's flag, so it returns false after kill()
         * even though shared still exists.
         */
        fun isInitialized(): Boolean {
            return ::shared.isInitialized &&
                    SDKDependencies.isSetupComplete &&
                    shared.session.isSDKInitialized.value == true
        }

        /**
         * Hide the chat input field.
         * @param hidden Pass true to hide the input, false to show it.
         */
        fun setInputFieldHidden(hidden: Boolean) {
            if (::shared.isInitialized) {
                shared.setInputFieldHidden(hidden)
            } else {
                Logger.log(LogLevelEnum.WARNING, "KindlySDK", "⚠️ setInputFieldHidden() called before start() - please call start() first to initialize the SDK")
            }
        }

        /**
         * Check if the chat input field is currently hidden.
         * @return true if hidden, false otherwise.
         */
        fun isInputFieldHidden(): Boolean {
            return if (::shared.isInitialized) {
                shared.isInputFieldHidden()
            } else {
                Logger.log(LogLevelEnum.WARNING, "KindlySDK", "⚠️ isInputFieldHidden() called before start() - please call start() first to initialize the SDK")
                false
            }
        }

        /**
         * Flow that emits when the input field hidden state changes.
         */
        fun getInputFieldHidden(): Flow<Boolean> {
            // Empty before start(); as with events and state, a flow obtained early never receives
            // later changes.
            return if (::shared.isInitialized) {
                shared.getInputFieldHidden()
            } else {
                kotlinx.coroutines.flow.emptyFlow()
            }
        }

        /**
         * Stores the overrides for later settings loads and, when settings are already held in
         * LifecycleVars, applies them now by encoding the current SettingsResponse to JSON,
         * passing it through SettingsOverrideHelper.applyOverrides and decoding the result. If any
         * step throws, the error is logged and settingsResponse stays as it was, while the
         * overrides stay stored.
         */
        @RestrictTo(RestrictTo.Scope.TESTS)
        fun _overrideSettings(overrides: Map<String, Any?>) {
            Logger.log(LogLevelEnum.INFO, "KindlySDK", "🧪 Settings overrides set: ${overrides.keys.joinToString()}")
            LifecycleVars.settingsOverrides = overrides

            // Apply immediately if settings already loaded
            LifecycleVars.settingsResponse?.let { currentSettings ->
                Logger.log(LogLevelEnum.INFO, "KindlySDK", "🧪 Settings already loaded, applying overrides immediately...")
                try {
                    val settingsJson = HTTPClient.json.encodeToString(
                        SettingsResponse.serializer(),
                        currentSettings
                    )
                    val modifiedJson = SettingsOverrideHelper.applyOverrides(settingsJson)
                    LifecycleVars.settingsResponse = HTTPClient.json.decodeFromString(
                        SettingsResponse.serializer(),
                        modifiedJson
                    )
                } catch (e: Exception) {
                    ExceptionLogHelper.logException(e, StringBuilder("🧪 Failed to apply overrides to loaded settings: "), Logger, LogLevelEnum.ERROR, "KindlySDK")
                }
            }
        }

        /**
         * Clearing leaves a settingsResponse that was already modified as it is.
         */
        @RestrictTo(RestrictTo.Scope.TESTS)
        fun _clearSettingsOverrides() {
            Logger.log(LogLevelEnum.INFO, "KindlySDK", "🧪 Settings overrides cleared")
            LifecycleVars.settingsOverrides = null
        }

        /**
         * Sets Logger.forceVerboseLogs, which is separate from the session's verboseLogging flag.
         */
        @RestrictTo(RestrictTo.Scope.TESTS)
        fun _setVerboseLogs(enabled: Boolean) {
            Logger.forceVerboseLogs = enabled
            Logger.log(LogLevelEnum.ERROR, "KindlySDK", "🧪 Verbose logs ${if (enabled) "FORCED ON" else "FORCED OFF"} via _setVerboseLogs($enabled)")
        }
    }

    /**
     * Decides how to connect. While endChat() holds the cancellation flag, it queues itself in
     * LifecycleVars.pendingConnectRequest and returns; if the view model is already initializing,
     * it returns. Otherwise it resets the view model when disconnected or after an ended chat,
     * then either fetches the latest messages on a live or pending connection or starts chat
     * initialization.
     */
    private fun connectSDK(triggerDialogueId: String? = null) {
        val chatViewModel = SDKDependencies.chatViewModel

        SentryHelper.addBreadcrumb(
            "cancel_flow",
            "connectSDK() called - re-entry after cancel?",
            null,
            mapOf(
                "connectionState" to session.connectionState.value.toString(),
                "initializationInProgress" to chatViewModel.initializationInProgress.get().toString(),
                "isCancellationInProgress" to LifecycleVars.isCancellationInProgress.get().toString(),
                "chatWasEnded" to LifecycleVars.chatWasEnded.toString(),
                "pendingConnectRequest" to (LifecycleVars.pendingConnectRequest != null).toString(),
                "triggerDialogueId" to (triggerDialogueId ?: "null"),
                "chatViewModelUiState" to chatViewModel.screenData.value::class.java.simpleName
            )
        )

        Logger.log(LogLevelEnum.DEBUG, "CONNECT_SDK", "🚀 connectSDK called with triggerDialogueId: $triggerDialogueId")
        Logger.log(
            LogLevelEnum.DEBUG,
            "CONNECT_SDK",
            "🔍 Current connection state: ${session.connectionState.value}"
        )
        Logger.log(
            LogLevelEnum.DEBUG,
            "CONNECT_SDK",
            "🔍 Initialization in progress: ${chatViewModel.initializationInProgress.get()}"
        )
        Logger.log(
            LogLevelEnum.DEBUG,
            "CONNECT_SDK",
            "🔍 Cancellation in progress: ${LifecycleVars.isCancellationInProgress.get()}"
        )

        // The queued lambda captures triggerDialogueId and replaces any request queued earlier, so
        // only the last one is kept.
        if (LifecycleVars.isCancellationInProgress.get()) {
            Logger.log(
                LogLevelEnum.DEBUG,
                "CONNECT_SDK",
                "⏳ Cancellation in progress, queuing connect request"
            )

            LifecycleVars.pendingConnectRequest = { connectSDK(triggerDialogueId) }
            return
        }

        // Returning here also skips the reset, so a second launchChat() during initialization
        // leaves the running attempt untouched.
        if (chatViewModel.initializationInProgress.get()) {
            Logger.log(LogLevelEnum.WARNING, "CONNECT_SDK", "🔄 Initialization already in progress, skipping duplicate call")
            return
        }

        // Only reset ViewModel if we're not already connected
        if (session.connectionState.value == KindlyConnectionState.DISCONNECTED || LifecycleVars.chatWasEnded) {
            // chatWasEnded forces a reset even when the state still reads CONNECTED or CONNECTING,
            // as right after endChat() before the disconnect lands; it is cleared once the reset
            // has run.
            Logger.log(LogLevelEnum.DEBUG, "CONNECT_SDK", "📝 Connection state is ${session.connectionState.value} or chatWasEnded=${LifecycleVars.chatWasEnded}, performing reset")
            SDKDependencies.mainScreenViewModel.refreshSettings()
            Logger.log(LogLevelEnum.DEBUG, "CONNECT_SDK", "🔄 About to call chatViewModel.reset()")
            chatViewModel.reset()
            Logger.log(LogLevelEnum.DEBUG, "CONNECT_SDK", "✅ chatViewModel.reset() completed")
            LifecycleVars.chatWasEnded = false
        } else {
            Logger.log(
                LogLevelEnum.DEBUG,
                "CONNECT_SDK",
                "⏭️ Connection state is ${session.connectionState.value}, skipping reset"
            )
        }

        // Check if connection is active - only initialize if needed
        val frontendConnectionState = session.connectionState.value
        Logger.log(
            LogLevelEnum.DEBUG,
            "CONNECT_SDK",
            "🔗 Checking connection state: $frontendConnectionState"
        )
        Logger.log(
            LogLevelEnum.DEBUG,
            "CONNECT_SDK",
            "🔍 chatWasEnded: ${LifecycleVars.chatWasEnded}"
        )

        // The state is read after the reset, so it reflects anything reset() changed. A CONNECTED
        // or CONNECTING session only has its latest messages fetched, so reopening the chat does
        // not start a second connection; every other state goes to initializeChat().
        if (frontendConnectionState == KindlyConnectionState.CONNECTED ||
            frontendConnectionState == KindlyConnectionState.CONNECTING) {
            Logger.log(LogLevelEnum.DEBUG, "CONNECT_SDK", "✅ Connection already established or in progress, skipping initialization")
            chatManager.fetchAndAddLatestMessages()
        } else {
            Logger.log(LogLevelEnum.DEBUG, "CONNECT_SDK", "🚀 About to call chatViewModel.initializeChat()")

            SentryHelper.addBreadcrumb(
                "cancel_flow",
                "connectSDK() - initializing chat (state: $frontendConnectionState)",
                null
            )

            chatViewModel.initializeChat()
            Logger.log(LogLevelEnum.DEBUG, "CONNECT_SDK", "✅ chatViewModel.initializeChat() completed")
        }
        Logger.log(LogLevelEnum.DEBUG, "CONNECT_SDK", "🏁 connectSDK method completed")
    }
}
