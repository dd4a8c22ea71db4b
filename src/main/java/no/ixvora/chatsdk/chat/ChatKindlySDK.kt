package no.ixvora.chatsdk.chat

import no.ixvora.chatsdk.chat.domain.MessageChat
import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.ui.graphics.Color
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import no.ixvora.chatsdk.chat.common.CallbackHandover
import no.ixvora.chatsdk.chat.common.KindlySDKInteraction
import no.ixvora.chatsdk.chat.core.DI
import no.ixvora.chatsdk.chat.core.KindlyStateManager
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.domain.cache.CacheSettings
import no.ixvora.chatsdk.chat.domain.cache.SettingsEventsFlow
import no.ixvora.chatsdk.chat.models.KindlyEvent
import no.ixvora.chatsdk.chat.models.KindlyEventDetail
import no.ixvora.chatsdk.chat.models.KindlyEventManager
import no.ixvora.chatsdk.chat.models.KindlyEventState
import no.ixvora.chatsdk.chat.models.KindlyEventUIAction
import no.ixvora.chatsdk.chat.models.KindlyUIActionType
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel
import no.ixvora.chatsdk.chat.presentation.mainscreen.MainScreenViewModel
import no.ixvora.chatsdk.chat.presentation.theme.CustomKindlyTheme
import no.ixvora.chatsdk.chat.presentation.theme.KindlyThemeColors
import no.ixvora.chatsdk.chat.presentation.theme.ThemeManager
import no.ixvora.chatsdk.chat.sdk.data.api.NetworkCalls
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.core.Navigation
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.core.config.RuntimeEnvironment
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager
import no.ixvora.chatsdk.chat.sdk.domain.KindlyConnectionState

open class ChatKindlySDK(
    application: Application,
        botKey: String,
        languageCode: String = "en",
        behaviorType: BehaviorType = BehaviorType.NATIVE,
        authTokenCallback: ((userId: String) -> Deferred<String>)? = null
    ) : EntryPoint {

    internal val TAG = "ChatKindlySDK"
    private lateinit var behaviorType: BehaviorType

    internal var _kindlyInterface: KindlySDKInteraction? = null

    internal var coreConfig: CoreSDKConfig
    override lateinit var config: KindlySDKConfig
    internal lateinit var networkCalls: NetworkCalls
    internal lateinit var session: Session
    internal lateinit var chatManager: ChatManager

    var onKindlyInterfaceSet: ((KindlySDKInteraction?) -> Unit)? = OnKindlyInterfaceSetAction
    var handoverCallback: () -> Unit = {}

    // Static shared instance
    companion object : EntryPoint {
        /**
         * Every companion member checks isInitialized before touching shared. Before start(),
         * setters either buffer the value or drop it with a warning, the config getter throws, and
         * events, state and getInputFieldHidden return an empty flow. That empty flow completes at
         * once, so collectors started before start() must collect again afterwards.
         */
        lateinit var shared: ChatKindlySDK
        /**
         * Null means nothing is pending. Only these two settings survive being set before start().
         */
        private var pendingCrashReporting: Boolean? = null
        private var pendingVerboseLogging: Boolean? = null

        private var _allowCameraAccess: Boolean = false
        private var _allowPhotoLibraryAccess: Boolean = false

        /**
         * Internal helper to perform the actual initialization logic
         */
        private fun performInitialization(
            application: Application,
            botKey: String,
            languageCode: String,
            authTokenCallback: ((String) -> Deferred<String>)?
        ) {
            // The companion always builds a NATIVE instance; there is no behavior parameter on
            // this path.
            Logger.log(level = LogLevelEnum.INFO,
                tag = "ChatKindlySDK", message = "initializing SDK with bot key: $botKey, language: $languageCode, behavior: NATIVE")

            shared = ChatKindlySDK(
                application,
                botKey,
                languageCode,
                BehaviorType.NATIVE,
                authTokenCallback
            )

            // Apply any pending settings
            pendingCrashReporting?.let {
                // Pending values can only be applied after shared is assigned, because they go to
                // the new instance's session. Each one is applied once and then reset to null.
                shared.session.sendCrashReports = it
                pendingCrashReporting = null
            }
            pendingVerboseLogging?.let {
                shared.session.verboseLogging = it
                pendingVerboseLogging = null
            }
        }

        /**
         * Initialize the SDK. Calling it again with the same bot key is a no-op.
         */
        override fun start(
            application: Application,
            botKey: String,
            languageCode: String,
            authTokenCallback: ((String) -> Deferred<String>)?
        ) {
            // Check if we have an existing instance
            val hasExistingInstance = ::shared.isInitialized && shared.session.isSDKInitialized.value

            // Check if bot key has changed
            val existingBotKey = if (hasExistingInstance) shared.coreConfig.botKey else null
            // A change is only detected against an instance whose session still reports
            // initialized. After kill() that flag is false, so start() with the same key builds a
            // new instance.
            val botKeyChanged = hasExistingInstance && existingBotKey != botKey

            when {
                // Scenario 1: No existing instance OR bot key changed -> Initialize (or reinitialize)
                !hasExistingInstance || botKeyChanged -> {
                    if (botKeyChanged) {
                        Logger.log(level = LogLevelEnum.INFO,
                            tag = "ChatKindlySDK", message = "bot key changed from $existingBotKey to $botKey, performing complete reinitialization")

                        // The old instance's endChat sets the shared cancellation flag. A
                        // launchChat on the new instance soon after is therefore queued until the
                        // old disconnect finishes or its 2 s timeout fires.
                        shared.endChat()
                        shared.session.isSDKInitialized.value = false
                    }

                    performInitialization(application, botKey, languageCode, authTokenCallback)
                }

                // Scenario 2: Already initialized with same bot key -> Skip duplicate initialization
                hasExistingInstance && !botKeyChanged -> {
                    Logger.log(level = LogLevelEnum.INFO,
                        tag = "ChatKindlySDK", message = "SDK already initialized with same bot key ($botKey), skipping duplicate initialization")
                }
            }
        }

        /**
         * Consumer can capture the main screen here
         */
        override var `interface`: KindlySDKInteraction?
            get() = if (::shared.isInitialized) shared.`interface` else null
            set(value) {
                // Unlike the crash-reporting and logging settings, an interface set before start()
                // is not kept.
                if (::shared.isInitialized) {
                    shared.`interface` = value
                } else {
                    Logger.log(level = LogLevelEnum.WARNING,
                        tag = "KindlySDK", message = "⚠️ interface setter called before start() - please call start() first to initialize the SDK")
                }
            }

        // Crash reporting control at static level
        override var enableCrashReporting: Boolean
            get() = if (::shared.isInitialized) shared.session.sendCrashReports else false
            set(value) {
                // The getter still returns false before start(), even when a pending value has
                // been stored.
                if (::shared.isInitialized) {
                    shared.session.sendCrashReports = value
                } else {
                    // Store the value to be applied when SDK is started
                    pendingCrashReporting = value
                }
            }

        // Verbose logging control at static level
        override var verboseLogging: Boolean
            get() = if (::shared.isInitialized) shared.session.verboseLogging else false
            set(value) {
                if (::shared.isInitialized) {
                    shared.session.verboseLogging = value
                } else {
                    // Store the value to be applied when SDK is started
                    pendingVerboseLogging = value
                }
            }

        /**
         * Static-level config
         * Throws IllegalStateException if accessed before start()
         */
        override var config: KindlySDKConfig
            get() = if (::shared.isInitialized) {
                shared.config
            } else {
                // This is the only companion accessor that throws before start() instead of
                // returning a default.
                throw IllegalStateException("KindlySDK not initialized - please call start() first")
            }
            set(value) {
                if (::shared.isInitialized) {
                    shared.config = value
                } else {
                    Logger.log(level = LogLevelEnum.WARNING,
                        tag = "KindlySDK", message = "⚠️ config setter called before start() - please call start() first to initialize the SDK")
                }
            }

        // Unified event system
        override val events: Flow<KindlyEvent>
            get() = if (::shared.isInitialized) shared.events else emptyFlow()

        // Unified state system
        override val state: Flow<KindlyEventState>
            get() = if (::shared.isInitialized) shared.state else emptyFlow()

        /**
         * Launch the kindly conversation
         */
        override fun launchChat(context: Context, triggerDialogueId: String?) {
            if (::shared.isInitialized) {
                shared.launchChat(context, triggerDialogueId)
            } else {
                Logger.log(level = LogLevelEnum.WARNING,
                    tag = "KindlySDK", message = "⚠️ launchChat() called before start() - please call start() first to initialize the SDK")
            }
        }

        /**
         * Handle the call handover flow
         */
        override fun callHandover(handoverListener: CallbackHandover) {
            if (::shared.isInitialized) {
                shared.callHandover(handoverListener)
            } else {
                Logger.log(level = LogLevelEnum.WARNING,
                    tag = "KindlySDK", message = "⚠️ callHandover() called before start() - please call start() first to initialize the SDK")
            }
        }

        /**
         * Set a new context
         */
        override fun setNewContext(context: Map<String, String>) {
            if (::shared.isInitialized) {
                shared.setNewContext(context)
            } else {
                Logger.log(level = LogLevelEnum.WARNING,
                    tag = "KindlySDK", message = "⚠️ setNewContext() called before start() - please call start() first to initialize the SDK")
            }
        }

        /**
         * Clear the new context to null
         */
        override fun clearNewContext() {
            if (::shared.isInitialized) {
                shared.clearNewContext()
            } else {
                Logger.log(level = LogLevelEnum.WARNING,
                    tag = "KindlySDK", message = "⚠️ clearNewContext() called before start() - please call start() first to initialize the SDK")
            }
        }

        /**
         * Trigger the actions to display the chat record
         */
        override fun displayChat(context: Context) {
            if (::shared.isInitialized) {
                shared.displayChat(context)
            } else {
                Logger.log(level = LogLevelEnum.WARNING,
                    tag = "KindlySDK", message = "⚠️ displayChat() called before start() - please call start() first to initialize the SDK")
            }
        }

        /**
         * Trigger the actions for closing the chat
         */
        override fun close() {
            if (::shared.isInitialized) {
                shared.close()
            } else {
                Logger.log(level = LogLevelEnum.WARNING,
                    tag = "KindlySDK", message = "⚠️ close() called before start() - please call start() first to initialize the SDK")
            }
        }

        /**
         * Explicitly end the chat session and disconnect
         */
        override fun endChat() {
            if (::shared.isInitialized) {
                shared.endChat()
            } else {
                Logger.log(level = LogLevelEnum.WARNING,
                    tag = "KindlySDK", message = "⚠️ endChat() called before start() - no active session to end")
            }
        }

        /**
         * Completely kill the SDK - ends chat session, resets initialization flag, and closes UI
         */
        override fun kill() {
            if (::shared.isInitialized) {
                shared.kill()
            } else {
                Logger.log(level = LogLevelEnum.WARNING,
                    tag = "KindlySDK", message = "⚠️ kill() called before start() - no active session to kill")
            }
        }

        /**
         * Set a new dialogue to start from
         */
        override fun triggerDialogue(id: String) {
            if (::shared.isInitialized) {
                shared.triggerDialogue(id)
            } else {
                Logger.log(level = LogLevelEnum.WARNING,
                    tag = "KindlySDK", message = "⚠️ triggerDialogue() called before start() - please call start() first to initialize the SDK")
            }
        }

        /**
         * Clear the greetings and the start dialog
         */
        override fun clearTriggerDialog() {
            // This works before start() and does not go through shared. It calls
            // LifecycleVars.resetGreetings, whereas the instance method only nulls
            // triggerDialogueId.
            LifecycleVars.resetGreetings()
        }

        /**
         * Handle URL clicks for deep linking
         */
        override fun handleUrl(context: Context, uri: Uri): Boolean {
            return if (::shared.isInitialized) {
                shared.handleUrl(context, uri)
            } else {
                Logger.log(level = LogLevelEnum.WARNING,
                    tag = "KindlySDK", message = "⚠️ handleUrl() called before start() - please call start() first to initialize the SDK")
                false
            }
        }

        /**
         * Save notification token for push notifications
         */
        override fun saveNotificationToken(token: String) {
            if (::shared.isInitialized) {
                shared.setNotificationToken(token)
            } else {
                Logger.log(level = LogLevelEnum.WARNING,
                    tag = "KindlySDK", message = "⚠️ saveNotificationToken() called before start() - please call start() first to initialize the SDK")
            }
        }

        /**
         * Handle incoming notification
         */
        override fun handleNotification(remoteMessage: RemoteMessage) {
            if (::shared.isInitialized) {
                shared.handleNotification(remoteMessage)
            } else {
                Logger.log(level = LogLevelEnum.WARNING,
                    tag = "KindlySDK", message = "⚠️ handleNotification() called before start() - please call start() first to initialize the SDK")
            }
        }

        /**
         * Check if notification is from Kindly
         */
        override fun isKindlyNotification(remoteMessage: RemoteMessage): Boolean {
            return if (::shared.isInitialized) {
                shared.isKindlyNotification(remoteMessage)
            } else {
                Logger.log(level = LogLevelEnum.WARNING,
                    tag = "KindlySDK", message = "⚠️ isKindlyNotification() called before start() - please call start() first to initialize the SDK")
                false
            }
        }

        /**
         * Set a custom theme for the Kindly SDK
         */
        override fun setCustomTheme(theme: KindlyThemeColors) {
            // The companion themes go straight to ThemeManager and work before start(). The
            // instance versions go through config instead.
            ThemeManager.setUserTheme(theme)
        }

        /**
         * Set a custom theme using individual color parameters
         */
        override fun setCustomTheme(
            background: Color?,
            botMessageBackground: Color?,
            botMessageText: Color?,
            buttonBackground: Color?,
            buttonOutline: Color?,
            buttonText: Color?,
            chatLogElements: Color?,
            headerBackground: Color?,
            headerText: Color?,
            inputBackground: Color?,
            inputText: Color?,
            userMessageBackground: Color?,
            userMessageText: Color?,
            maintenanceHeaderBackground: Color?
        ) {
            val theme = CustomKindlyTheme(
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
            ThemeManager.setUserTheme(theme)
        }

        /**
         * Clear the custom theme
         */
        override fun clearCustomTheme() {
            ThemeManager.clearUserTheme()
        }

        /**
         * Set the language for the chat session
         * @param languageCode The language code (e.g., "en", "nb", "nn")
         */
        override fun setLanguage(languageCode: String) {
            if (::shared.isInitialized) {
                shared.setLanguage(languageCode)
            } else {
                Logger.log(level = LogLevelEnum.WARNING,
                    tag = "KindlySDK", message = "⚠️ setLanguage() called before start() - please call start() first to initialize the SDK")
            }
        }

        /**
         * Sends a text message from the host (or the dev menu) as the user's, as the input bar does.
         */
        fun sendMessage(message: String, newContext: Map<String, String>? = null): Deferred<MessageChat> =
            MyIsolatedKoinContext.koin.get<ChatViewModel>().postMessage(message, newContext)

        /**
         * Get the inputFieldHidden Flow from the companion object
         */
        fun getInputFieldHidden(): Flow<Boolean> {
            return if (::shared.isInitialized) {
                shared.getInputFieldHidden()
            } else {
                emptyFlow()
            }
        }

        /**
         * Set whether the input field should be hidden in the chat UI
         */
        fun setInputFieldHidden(hidden: Boolean) {
            if (::shared.isInitialized) {
                shared.setInputFieldHidden(hidden)
            } else {
                Logger.log(level = LogLevelEnum.WARNING,
                    tag = "KindlySDK", message = "⚠️ setInputFieldHidden() called before start() - please call start() first to initialize the SDK")
            }
        }

        /**
         * Check if the input field is currently hidden
         */
        fun isInputFieldHidden(): Boolean {
            return if (::shared.isInitialized) {
                shared.isInputFieldHidden()
            } else {
                Logger.log(level = LogLevelEnum.WARNING,
                    tag = "KindlySDK", message = "⚠️ isInputFieldHidden() called before start() - please call start() first to initialize the SDK")
                false
            }
        }
    }

    /**
     * DI must be set up before any MyIsolatedKoinContext.koin.get below.
     */
    init {
        // initialize DI before used
        DI.setup(application)
        RuntimeEnvironment.initialize(application)
        
        this.behaviorType = behaviorType
        Logger.log(level = LogLevelEnum.VERBOSE, tag = TAG, message = "initializing SDK with behavior type: $behaviorType")

        val environment: ServerEnvironment = when (if (RuntimeEnvironment.customOverride() != null) "custom" else "prod".lowercase()) {
            "dev" -> ServerEnvironment.DEV
            "staging" -> ServerEnvironment.STAGING
            "prod" -> ServerEnvironment.PROD
            "custom" -> ServerEnvironment.CUSTOM
            else -> ServerEnvironment.PROD // default to production
        }
        config = MyIsolatedKoinContext.koin.get()
        coreConfig = MyIsolatedKoinContext.koin.get()
        coreConfig.setup(application,
            botKey, languageCode, environment, authTokenCallback)
        session = MyIsolatedKoinContext.koin.get()
        session.setup(application)
        // Starting as DISCONNECTED makes the first connectSDK take the reset-and-initialize path.
        session.connectionState.value = KindlyConnectionState.DISCONNECTED
        // Companion.start checks this flag to detect an existing instance, and launchChat and
        // handleUrl require it to be true.
        session.isSDKInitialized.value = true
        session.isStarted = true
        networkCalls = MyIsolatedKoinContext.koin.get()
        chatManager = MyIsolatedKoinContext.koin.get()
        
        // Initialize state manager
        KindlyStateManager.initialize(session, chatManager)

        // Configure Sentry with default tags
        SentryHelper.addScopeTags(mapOf(
            "version" to "1.0.86",
            "ground" to session.whereAmI.computedName,
            "sdkMode" to session.sdkMode.getComputedName(),
            "botKey" to botKey
        ))

        SentryHelper.addBreadcrumb(
            "lifecycle",
            "SDK initialized",
            null,
            mapOf("botKey" to botKey, "language" to languageCode)
        )

        // Initialize metrics service
        MetricsService.initialize(application)
        // Metrics are enabled before the first device-info and session-start sends. setBotKey
        // puts the bot key in the labels on the metrics scope, so those first sends may still
        // go out without it.
        MetricsService.setEnabled(true)
        MetricsService.setBotKey(botKey)
        MetricsService.setTrackAppLifecycle(true)

        // Send device info and track session start
        MetricsService.sendDeviceInfo()
        MetricsService.trackSessionStart()

        Playground.play()

    }
    
    /**
     * Helper function to connect the SDK and optionally seed a trigger dialog
     */
    private fun connectSDK(triggerDialogueId: String? = null) {
        val chatViewModel = MyIsolatedKoinContext.koin.get<ChatViewModel>()

        // Log cancel flow state for debugging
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
                "chatViewModelUiState" to chatViewModel.screenData.value.javaClass.simpleName
            )
        )

        Logger.log(level = LogLevelEnum.DEBUG, tag = "CONNECT_SDK", message = "🚀 connectSDK called with triggerDialogueId: $triggerDialogueId")
        Logger.log(level = LogLevelEnum.DEBUG, tag = "CONNECT_SDK", message = "🔍 Current connection state: ${session.connectionState.value}")
        Logger.log(level = LogLevelEnum.DEBUG, tag = "CONNECT_SDK", message = "🔍 Initialization in progress: ${chatViewModel.initializationInProgress.get()}")
        Logger.log(level = LogLevelEnum.DEBUG, tag = "CONNECT_SDK", message = "🔍 Cancellation in progress: ${LifecycleVars.isCancellationInProgress.get()}")

        // Guard: queue the request while a cancellation is in progress
        if (LifecycleVars.isCancellationInProgress.get()) {
            // While endChat is still disconnecting, a new connect would race the teardown. The
            // request is stored and this call does nothing else.
            Logger.log(level = LogLevelEnum.DEBUG, tag = "CONNECT_SDK", message = "⏳ Cancellation in progress, queuing connect request")
            // Only one request is kept. A later call made during the same cancellation replaces an
            // earlier one, and the closure keeps the trigger id it was given.
            LifecycleVars.pendingConnectRequest = { connectSDK(triggerDialogueId) }
            return
        }

        // Guard: Prevent multiple simultaneous initializations
        if (chatViewModel.initializationInProgress.get()) {
            Logger.log(level = LogLevelEnum.WARNING, tag = "CONNECT_SDK", message = "🔄 Initialization already in progress, skipping duplicate call")
            // Still wait for success callback in case this is the trigger dialog path
            if (LifecycleVars.hasGreetingParams && triggerDialogueId != null) {
                // connectionSuccessCallback holds a single function. This assignment replaces the
                // one registered by the call that is already initializing.
                session.connectionSuccessCallback = { triggerDialogue(triggerDialogueId) }
            }
            return
        }

        // Only reset and initialize if we're in a disconnected state OR if the chat was explicitly ended
        if (session.connectionState.value == KindlyConnectionState.DISCONNECTED || LifecycleVars.chatWasEnded) {
            // The reset runs when the session was never connected, which is the constructor's
            // starting state. It also runs after endChat or kill set chatWasEnded, even if the
            // state is not DISCONNECTED. chatWasEnded is cleared right after, so a later open in
            // the same session skips the reset.
            Logger.log(level = LogLevelEnum.DEBUG, tag = "CONNECT_SDK", message = "📝 Connection state is ${session.connectionState.value} or chatWasEnded=${LifecycleVars.chatWasEnded}, performing reset")

            // Refresh settings first
            val mainScreenViewModel = MyIsolatedKoinContext.koin.get<MainScreenViewModel>()
            mainScreenViewModel.refreshSettings()

            Logger.log(level = LogLevelEnum.DEBUG, tag = "CONNECT_SDK", message = "🔄 About to call chatViewModel.reset()")
            // Reset the chat view model
            chatViewModel.reset()
            Logger.log(level = LogLevelEnum.DEBUG, tag = "CONNECT_SDK", message = "✅ chatViewModel.reset() completed")
            // Reset the flag after we've used it
            LifecycleVars.chatWasEnded = false
        } else {
            Logger.log(level = LogLevelEnum.DEBUG, tag = "CONNECT_SDK", message = "⏭️ Connection state is ${session.connectionState.value}, skipping reset")
        }

        // The state is read after the reset block, so this check sees whatever state reset() left
        // behind.
        val currentState = session.connectionState.value

        Logger.log(level = LogLevelEnum.DEBUG, tag = "CONNECT_SDK", message = "🔗 Checking connection state: $currentState")
        Logger.log(level = LogLevelEnum.DEBUG, tag = "CONNECT_SDK", message = "🔍 chatWasEnded: ${LifecycleVars.chatWasEnded}")

        // Only initialize if neither connected nor connecting
        if (currentState != KindlyConnectionState.CONNECTED &&
            currentState != KindlyConnectionState.CONNECTING) {

            Logger.log(level = LogLevelEnum.DEBUG, tag = "CONNECT_SDK", message = "🚀 About to call chatViewModel.initializeChat()")

            // Log cancel flow state
            SentryHelper.addBreadcrumb(
                "cancel_flow",
                "connectSDK() - initializing chat (state: $currentState)",
                null
            )

            // The success callback is registered only after this call returns.
            chatViewModel.initializeChat()
            Logger.log(level = LogLevelEnum.DEBUG, tag = "CONNECT_SDK", message = "✅ chatViewModel.initializeChat() completed")

            // Register callback after initializeChat()
            session.connectionSuccessCallback = {
                // Auto-reset cancellation flag (user re-opened chat)
                if (LifecycleVars.isCancellationInProgress.get()) {
                    // A successful connection means the user reopened the chat. Any cancellation
                    // still marked in progress is cleared here, together with its queued connect
                    // request, so the timeout and the disconnect callback will not close the
                    // reopened UI.
                    Logger.log(level = LogLevelEnum.DEBUG, tag = "CONNECT_SDK",
                        message = "🔄 Auto-resetting cancellation flag (connection success)")
                    LifecycleVars.isCancellationInProgress.set(false)
                    LifecycleVars.pendingConnectRequest = null

                    SentryHelper.addBreadcrumb(
                        category = "cancel_flow",
                        message = "Cancellation flag auto-reset on connection success",
                        data = mapOf("action" to "auto_reset_on_connect")
                    )
                }

                chatManager.flushPendingMessages()
                chatManager.fetchAndAddLatestMessages()

                // Greetings comes through here
                if (LifecycleVars.hasGreetingParams && !LifecycleVars.hasShownComplianceBanner && triggerDialogueId != null) {
                    // On this path the trigger dialogue is skipped while the compliance banner has
                    // been shown. Pending messages are flushed before the latest messages are
                    // fetched.
                    triggerDialogue(triggerDialogueId)
                }
            }
        } else {
            Logger.log(level = LogLevelEnum.DEBUG, tag = "CONNECT_SDK", message = "✅ Connection already established or in progress, skipping initialization")
            // When already connected or connecting, nothing is re-initialized. The latest messages
            // are fetched and the dialogue is triggered at once, with no compliance-banner check.
            chatManager.fetchAndAddLatestMessages()
            if (LifecycleVars.hasGreetingParams && triggerDialogueId != null) {
                triggerDialogue(triggerDialogueId)
            }
        }

        Logger.log(level = LogLevelEnum.DEBUG, tag = "CONNECT_SDK", message = "🏁 connectSDK method completed")
    }

    /**
     * Consumer can capture the main screen here
     */
    override var `interface`: KindlySDKInteraction?
        get() = _kindlyInterface
        set(value) {
            _kindlyInterface = value
            // The hook is also called when the interface is set to null.
            onKindlyInterfaceSet?.invoke(value)
        }

    /**
     * Enable or disable crash reporting
     */
    override var enableCrashReporting: Boolean
        get() = session.sendCrashReports
        set(value) {
            session.sendCrashReports = value
        }

    /**
     * Enable or disable verbose logging for debugging
     */
    override var verboseLogging: Boolean
        get() = session.verboseLogging
        set(value) {
            session.verboseLogging = value
        }

    /**
     * Get the unified event flow
     */
    override val events: Flow<KindlyEvent>
        get() = KindlyEventManager.events

    /**
     * Get the unified state flow (when state events occur)
     */
    override val state: Flow<KindlyEventState>
        get() = KindlyEventManager.events
            .filter { it.detail is KindlyEventDetail.State }
            .map { (it.detail as KindlyEventDetail.State).state }

    /**
     * Get the inputFieldHidden Flow that updates whenever the inputFieldHidden setting changes
     */
    fun getInputFieldHidden(): Flow<Boolean> = session.inputFieldHiddenFlow

    /**
     * Launch the Kindly conversation
     */
    override fun launchChat(context: Context, triggerDialogueId: String?) {

        Logger.log(level = LogLevelEnum.DEBUG, tag = "LAUNCH_CHAT", message = "🚀 launchChat called with triggerDialogueId: $triggerDialogueId")
        SentryHelper.addBreadcrumb(
            "lifecycle",
            "launchChat called",
            null,
            mapOf("triggerDialogueId" to (triggerDialogueId ?: "none"))
        )
        Logger.log(level = LogLevelEnum.DEBUG, tag = "LAUNCH_CHAT", message = "🔍 SDK initialized: ${session.isSDKInitialized.value}")
        Logger.log(level = LogLevelEnum.DEBUG, tag = "LAUNCH_CHAT", message = "🔍 Current connection state: ${session.connectionState.value}")
        
        if (session.isSDKInitialized.value) {
            // Set the trigger dialogue if provided
            if (triggerDialogueId != null) {
                Logger.log(level = LogLevelEnum.DEBUG, tag = "LAUNCH_CHAT", message = "📋 Setting up trigger dialogue: $triggerDialogueId")
                // These are stored before displayChat and connectSDK, so both see the trigger.
                // Without an id, any earlier trigger id stays set.
                LifecycleVars.triggerDialogueId = triggerDialogueId
                LifecycleVars.includeGreetings = true
                LifecycleVars.shouldGreet = false
            }
            
            Logger.log(level = LogLevelEnum.DEBUG, tag = "LAUNCH_CHAT", message = "🎬 About to call displayChat()")
            // The UI is opened before the connection starts, so the chat shows while it connects.
            displayChat(context)
            Logger.log(level = LogLevelEnum.DEBUG, tag = "LAUNCH_CHAT", message = "✅ displayChat() completed")
            
            // Use the connectSDK method for connecting
            Logger.log(level = LogLevelEnum.DEBUG, tag = "LAUNCH_CHAT", message = "🔌 About to call connectSDK()")
            connectSDK(triggerDialogueId)
            Logger.log(level = LogLevelEnum.DEBUG, tag = "LAUNCH_CHAT", message = "✅ connectSDK() completed")
        } else {
            Logger.log(level = LogLevelEnum.WARNING, tag = "LAUNCH_CHAT", message = "⚠️ SDK not initialized, cannot launch chat")
        }
        
        Logger.log(level = LogLevelEnum.DEBUG, tag = "LAUNCH_CHAT", message = "🏁 launchChat method completed")
    }


    /**
     * Handle the call handover flow
     */
    override fun callHandover(handoverListener: CallbackHandover) {
        // This only stores the callback; nothing is dispatched here. Each call replaces the
        // previous listener. The chat's takeover button calls the listener's callHandover.
        // ChatManager.processHandoverData invokes handoverCallback when an agent takes over
        // (with the flag set) and when a requested handover ends without one (flag false).
        MyIsolatedKoinContext.koin.get<ChatViewModel>().callbackHandover = handoverListener
        handoverCallback = {
            handoverListener.let {
                // The flag is read when handoverCallback is invoked, not when callHandover is
                // called. It is cleared before the launched coroutine runs on the main thread, so
                // the listener sees it as false. Only the success path clears it.
                if (KindlySDKConfig.kindlyDetectedHandover) {
                    // Dispatch on the main thread
                    CoroutineScope(Dispatchers.Main).launch {
                        it.onConnectionSuccess()
                    }
                    // Reset the flag immediately after dispatching the callback
                    KindlySDKConfig.kindlyDetectedHandover = false
                } else {
                    // Dispatch on the main thread
                    CoroutineScope(Dispatchers.Main).launch {
                        it.onConnectionFailure()
                    }
                }
            }
        }
    }

    /**
     * Set a new context
     */
    override fun setNewContext(context: Map<String, String>) {
        LifecycleVars.kindlyContext = context
    }

    /**
     * Clear the new context to null
     */
    override fun clearNewContext() {
        LifecycleVars.kindlyContext = null
    }

    /**
     * Trigger the actions to display the chat record
     */
    override fun displayChat(context: Context) {

        Logger.log(level = LogLevelEnum.DEBUG, tag = "DISPLAY_CHAT", message = "🚀 displayChat called with behavior type: $behaviorType")
        Logger.log(level = LogLevelEnum.DEBUG, tag = "DISPLAY_CHAT", message = "🔍 Current connection state: ${session.connectionState.value}")
        Logger.log(level = LogLevelEnum.DEBUG, tag = "DISPLAY_CHAT", message = "🔍 SDK initialized: ${session.isSDKInitialized.value}")

        // Launch the native chat activity
        when(behaviorType) {
            // Only NATIVE opens an activity and marks the chat as displayed. Other behavior types
            // still emit the open event below.
            BehaviorType.NATIVE -> {
                Logger.log(level = LogLevelEnum.DEBUG, tag = "DISPLAY_CHAT", message = "📱 Using NATIVE behavior - about to call Navigation.displayChat")
                Navigation.displayChat(context)
                session.isChatDisplayedFlow.value = true
                Logger.log(level = LogLevelEnum.DEBUG, tag = "DISPLAY_CHAT", message = "✅ Navigation.displayChat completed")
            }
            else -> {}
        }

        Logger.log(level = LogLevelEnum.DEBUG, tag = "DISPLAY_CHAT", message = "✅ Chat display initiated")

        try {
            // Timestamps are seconds as a Double; for example, 1 234 567 ms becomes 1234.567. A
            // missing chatId is sent as an empty string. Emission and metrics failures are logged
            // and swallowed, so the display still goes ahead.
            val kindlyEvent = KindlyEventUIAction(
                actionType = KindlyUIActionType.OPEN_CHAT_BUBBLE,
                triggerType = "user",
                itemId = session.chatId ?: "",
                payload = mapOf(
                    "timestamp" to System.currentTimeMillis() / 1000.0,
                    "sessionId" to (session.chatId ?: "")
                )
            )
            Logger.log(LogLevelEnum.VERBOSE, message = "about to emit open chat bubble UI event", tag = TAG)
            KindlyEventManager.emitUI(kindlyEvent)
            Logger.log(LogLevelEnum.VERBOSE, message = "open chat bubble UI event emitted successfully", tag = TAG)

            // Track chat screen view
            MetricsService.trackScreenView(screenName = "chat")
        } catch (e: Exception) {
            Logger.log(LogLevelEnum.ERROR, message = "error in open chat bubble UI event emission: ${e.message}", tag = TAG)
        }
    }

    override fun close() {
        // Log cancel flow state before closing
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
            // Durations are measured from sdkInitializationDate, not from when the chat was
            // opened. If that date is null, the start time is now and the duration is 0.
            val startTime = session.sdkInitializationDate?.time ?: System.currentTimeMillis()
            val now = System.currentTimeMillis()
            val elapsedMillis = now - startTime
            // Worked example: 125 400 ms elapsed gives 125.4 here.
            val duration = elapsedMillis / 1000.0
            val kindlyEvent = KindlyEventUIAction(
                actionType = KindlyUIActionType.CLOSE_CHAT_BUBBLE,
                triggerType = "user",
                itemId = session.chatId ?: "",
                payload = mapOf(
                    "timestamp" to now / 1000.0,
                    "sessionId" to (session.chatId ?: ""),
                    "duration" to duration
                )
            )
            Logger.log(LogLevelEnum.VERBOSE, message = "about to emit close chat bubble UI event", tag = TAG)
            KindlyEventManager.emitUI(kindlyEvent)
            Logger.log(LogLevelEnum.VERBOSE, message = "close chat bubble UI event emitted successfully", tag = TAG)

            // Track screen view end with duration
            val durationSeconds = (elapsedMillis / 1000).toInt()
            // Long division truncates before toInt, so the metrics get 125 for the same 125 400
            // ms.
            MetricsService.trackScreenView(screenName = "chat", duration = durationSeconds)
        } catch (e: Exception) {
            Logger.log(LogLevelEnum.ERROR, message = "error in close chat bubble UI event emission: ${e.message}", tag = TAG)
        }

        // Use the stored activity reference to finish it
        LifecycleVars.mainActivity?.finish()

        // The flow is set to false even when no activity reference is stored to finish.
        session.isChatDisplayedFlow.value = false
    }

    /**
     * Explicitly end the chat session and disconnect
     */
    override fun endChat() {
        // Only the first caller gets past this point: compareAndSet turns the shared cancellation
        // flag from false to true in one step, and any concurrent or repeated endChat returns
        // early. The flag is cleared again in three places: the disconnect callback below, the 2 s
        // timeout, or the connection-success callback in connectSDK.
        Logger.log(level = LogLevelEnum.DEBUG, tag = "END_CHAT", message = "🚀 endChat() called - disconnecting chat session")

        // Guard: Prevent duplicate calls when already in cancellation (atomic check-and-set)
        if (!LifecycleVars.isCancellationInProgress.compareAndSet(false, true)) {
            Logger.log(level = LogLevelEnum.DEBUG, tag = "END_CHAT", message = "⚠️ Cancellation already in progress, skipping duplicate endChat call")
            SentryHelper.addBreadcrumb(
                "cancel_flow",
                "endChat() skipped - cancellation already in progress",
                null
            )
            return
        }

        // Log cancel flow state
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

        Logger.log(level = LogLevelEnum.DEBUG, tag = "END_CHAT", message = "🔍 Current connection state: ${session.connectionState.value}")
        Logger.log(level = LogLevelEnum.DEBUG, tag = "END_CHAT", message = "🔍 SDK initialized: ${session.isSDKInitialized.value}")

        // Cancel any pending initialization
        val chatViewModel = MyIsolatedKoinContext.koin.get<ChatViewModel>()
        // Any in-flight initialization is cancelled before chatWasEnded marks the next open for a
        // full reset.
        chatViewModel.cancelInitialization()

        // Mark that the chat was ended - this will trigger a reset on next open
        LifecycleVars.chatWasEnded = true

        // Emit the end chat UI event directly
        try {
            val kindlyEvent = KindlyEventUIAction(
                actionType = KindlyUIActionType.END_CHAT,
                triggerType = "user",
                itemId = session.chatId ?: "",
                payload = mapOf(
                    "timestamp" to System.currentTimeMillis() / 1000.0,
                    "sessionId" to (session.chatId ?: ""),
                    "reason" to "user_ended"
                )
            )
            Logger.log(level = LogLevelEnum.DEBUG, tag = "END_CHAT", message = "🎯 About to emit end chat UI event")
            KindlyEventManager.emitUI(kindlyEvent)
            Logger.log(level = LogLevelEnum.DEBUG, tag = "END_CHAT", message = "🎯 End chat UI event emitted successfully")
            
            // Also emit a CLOSE_CHAT_BUBBLE event
            val closeBubbleEvent = KindlyEventUIAction(
                actionType = KindlyUIActionType.CLOSE_CHAT_BUBBLE,
                triggerType = "user",
                itemId = session.chatId ?: "",
                payload = mapOf(
                    "timestamp" to System.currentTimeMillis() / 1000.0,
                    "sessionId" to (session.chatId ?: "")
                )
            )
            Logger.log(level = LogLevelEnum.DEBUG, tag = "END_CHAT", message = "🎯 About to emit close chat bubble UI event")
            KindlyEventManager.emitUI(closeBubbleEvent)
            Logger.log(level = LogLevelEnum.DEBUG, tag = "END_CHAT", message = "🎯 Close chat bubble UI event emitted successfully")

            // Track chat session end
            val sessionDuration = ((System.currentTimeMillis() - (session.sdkInitializationDate?.time ?: System.currentTimeMillis())) / 1000).toInt()
            // The duration is whole seconds since SDK initialization, truncated; it is 0 if the
            // date is missing.
            MetricsService.trackSessionEnd(reason = "user_ended", duration = sessionDuration)
        } catch (e: Exception) {
            Logger.log(level = LogLevelEnum.ERROR, tag = "END_CHAT", message = "🎯 ERROR in UI event emission: ${e.message}")
            SentryHelper.reportError(
                throwable = e,
                tags = mapOf("action" to "end_chat_event_emission")
            )
        }

        // Timeout safety: force close after 2s if disconnect does not finish
        val timeoutJob = CoroutineScope(Dispatchers.Main).launch {
            // This is a fallback for a disconnect that never reports back. It runs on the main
            // dispatcher 2000 ms after endChat. If the flag is still set at that point, it clears
            // the flag and closes the UI. It skips the close when connectSDK has queued a
            // reconnect during the cancellation.
            delay(2000)
            if (LifecycleVars.isCancellationInProgress.get()) {
                Logger.log(level = LogLevelEnum.WARNING, tag = "END_CHAT", message = "⏰ Disconnect timeout reached (2s), forcing close")
                SentryHelper.captureMessage(
                    "endChat disconnect timeout - forcing close after 2s",
                    null,
                    mapOf("action" to "cancel_timeout", "component" to "endChat")
                )
                LifecycleVars.isCancellationInProgress.set(false)
                // Only close if there's no pending connect request
                if (LifecycleVars.pendingConnectRequest == null) {
                    close()
                } else {
                    Logger.log(level = LogLevelEnum.DEBUG, tag = "END_CHAT", message = "⏰ Pending connect request exists, skipping close()")
                }
            }
        }

        // Disconnect the chat connection
        chatManager.disconnect {
            // This runs when chatManager reports the disconnect finished. It cancels the timeout
            // so close() is not also triggered from there, then clears the cancellation flag. A
            // connect request queued while cancelling means the UI is being reused for the
            // reconnect, so close() is skipped.
            Logger.log(level = LogLevelEnum.DEBUG, tag = "END_CHAT", message = "✅ Pusher disconnect completed")

            // Disconnect completed successfully - cancel timeout
            timeoutJob.cancel()
            LifecycleVars.isCancellationInProgress.set(false)

            // Only close if there's no pending connect request
            if (LifecycleVars.pendingConnectRequest != null) {
                Logger.log(level = LogLevelEnum.DEBUG, tag = "END_CHAT", message = "⏭️ Pending connect request exists, skipping close() (UI already handled by reconnect)")
            } else {
                close()
            }
        }
    }

    /**
     * Completely kill the SDK - ends chat session, resets initialization flag, and closes UI
     * Use this when you want to completely shut down the SDK instance
     */
    override fun kill() {
        Logger.log(level = LogLevelEnum.DEBUG, tag = "KILL", message = "🚀 kill() called - completely terminating SDK")
        SentryHelper.addBreadcrumb("lifecycle", "kill called", null)
        Logger.log(level = LogLevelEnum.DEBUG, tag = "KILL", message = "🔍 Current connection state: ${session.connectionState.value}")
        Logger.log(level = LogLevelEnum.DEBUG, tag = "KILL", message = "🔍 SDK initialized: ${session.isSDKInitialized.value}")

        // Step 1: Emit the cancel event and wait for it to be processed
        val cacheSettings = MyIsolatedKoinContext.koin.get<SettingsEventsFlow>()
        Logger.log(level = LogLevelEnum.DEBUG, tag = "KILL", message = "📤 About to emit CancelChat event and wait for completion")

        // Block until the cancel event has been processed
        runBlocking {
            // This blocks the calling thread until cancelChat returns. The steps below assume
            // the cancel has already been processed.
            cancelChat(cacheSettings)
        }
        Logger.log(level = LogLevelEnum.DEBUG, tag = "KILL", message = "✅ CancelChat event processing completed")

        // Step 2: Mark that the chat was ended
        LifecycleVars.chatWasEnded = true

        // Step 3: Reset SDK initialization flag after the cancel event is processed
        Logger.log(level = LogLevelEnum.DEBUG, tag = "KILL", message = "🔄 Resetting SDK initialization flag")
        // With this flag false, launchChat and handleUrl refuse to run, and start() treats the SDK
        // as not started, even with the same bot key.
        session.isSDKInitialized.value = false

        // Step 4: Reset internal guards so SDK can be relaunched in same session
        session.completeBotInitialization()

        // Step 5: Reset LifecycleVars
        LifecycleVars.clear()

        // Step 6: Reset compliance flags - session is over
        LifecycleVars.hasShownComplianceBanner = false
        // The compliance flags are set explicitly after LifecycleVars.clear(), so a new session
        // shows the compliance banner again.
        LifecycleVars.hasAcceptedCompliance = false

        Logger.log(level = LogLevelEnum.DEBUG, tag = "KILL", message = "🔄 Reset compliance flags for new session")

        // Emit UI events after cleanup
        try {
            val kindlyEvent = KindlyEventUIAction(
                actionType = KindlyUIActionType.END_CHAT,
                triggerType = "user",
                itemId = session.chatId ?: "",
                payload = mapOf(
                    "timestamp" to System.currentTimeMillis() / 1000.0,
                    "sessionId" to (session.chatId ?: ""),
                    "reason" to "user_killed"
                )
            )
            Logger.log(level = LogLevelEnum.DEBUG, tag = "KILL", message = "🎯 About to emit end chat UI event (after cleanup)")
            KindlyEventManager.emitUI(kindlyEvent)
            Logger.log(level = LogLevelEnum.DEBUG, tag = "KILL", message = "🎯 End chat UI event emitted successfully")
            
            // Also emit a CLOSE_CHAT_BUBBLE event
            val closeBubbleEvent = KindlyEventUIAction(
                actionType = KindlyUIActionType.CLOSE_CHAT_BUBBLE,
                triggerType = "user",
                itemId = session.chatId ?: "",
                payload = mapOf(
                    "timestamp" to System.currentTimeMillis() / 1000.0,
                    "sessionId" to (session.chatId ?: "")
                )
            )
            Logger.log(level = LogLevelEnum.DEBUG, tag = "KILL", message = "🎯 About to emit close chat bubble UI event (after cleanup)")
            KindlyEventManager.emitUI(closeBubbleEvent)
            Logger.log(level = LogLevelEnum.DEBUG, tag = "KILL", message = "🎯 Close chat bubble UI event emitted successfully")

            // Track session end (killed)
            val killDuration = ((System.currentTimeMillis() - (session.sdkInitializationDate?.time ?: System.currentTimeMillis())) / 1000).toInt()
            MetricsService.trackSessionEnd(reason = "killed", duration = killDuration)
        } catch (e: Exception) {
            Logger.log(level = LogLevelEnum.ERROR, tag = "KILL", message = "🎯 ERROR in UI event emission: ${e.message}")
            SentryHelper.reportError(
                throwable = e,
                tags = mapOf("action" to "kill_event_emission")
            )
        }

        // Close the UI
        Logger.log(level = LogLevelEnum.DEBUG, tag = "KILL", message = "🚪 About to call close()")
        // close() emits its own CLOSE_CHAT_BUBBLE, so listeners see that action twice per kill.
        // Unlike endChat, kill does not use the cancellation flag or the 2 s timeout.
        close()

        Logger.log(level = LogLevelEnum.DEBUG, tag = "KILL", message = "🏁 kill() completed - SDK completely terminated")
    }

    /**
     * Set a new dialogue to start from
     */
    override fun triggerDialogue(id: String) {
        networkCalls.triggerDialogue(id)
    }

    /**
     * Clear the greetings and the start dialog
     */
    override fun clearTriggerDialog() {
        LifecycleVars.triggerDialogueId = null
    }

    /**
     * Handle URL clicks for deep linking
     */
    override fun handleUrl(context: Context, uri: Uri): Boolean {
        if (uri.scheme != "kindly") return false
        if (uri.host != "chat") return false
        val pathSegments = uri.pathSegments
        if (pathSegments.size != 2 || pathSegments[0] != "dialogue" || pathSegments[1].isNullOrEmpty()) return false
        
        // Make sure the SDK is started
        if (!session.isSDKInitialized.value) {
            Logger.log(level = LogLevelEnum.WARNING,
                tag = TAG,
                message = "⚠️ handleUrl() called before start() - please call start() first to initialize the SDK")
            return false
        }
        
        // A live connection only needs the dialogue triggered. Otherwise launchChat opens the UI
        // and connects with this id as the trigger.
        val dialogueId = pathSegments[1]
        // If connected, trigger the dialogue directly
        if (session.connectionState.value == KindlyConnectionState.CONNECTED) {
            triggerDialogue(dialogueId)
        } else {
            // Use launchChat with the trigger dialogue ID
            launchChat(context, dialogueId)
        }
        return true
    }

    /**
     * Save notification token for push notifications
     */
    override fun saveNotificationToken(token: String) {
        chatManager.notificationToken = token
    }

    /**
     * This has the same effect as saveNotificationToken; the companion forwards to this method.
     */
    fun setNotificationToken(token: String) {
        chatManager.notificationToken = token
    }

    /**
     * Handle incoming notification
     */
    override fun handleNotification(remoteMessage: RemoteMessage) {
        chatManager.handleNotification(remoteMessage)
    }

    /**
     * Check if notification is from Kindly
     */
    override fun isKindlyNotification(remoteMessage: RemoteMessage): Boolean {
        return chatManager.isKindlyNotification(remoteMessage)
    }

    /**
     * Set a custom theme for the Kindly SDK
     */
    override fun setCustomTheme(theme: KindlyThemeColors) {
        // This goes through config, not ThemeManager as the companion version does.
        config.setCustomTheme(theme)
    }

    /**
     * Set a custom theme using individual color parameters
     */
    override fun setCustomTheme(
        background: Color?,
        botMessageBackground: Color?,
        botMessageText: Color?,
        buttonBackground: Color?,
        buttonOutline: Color?,
        buttonText: Color?,
        chatLogElements: Color?,
        headerBackground: Color?,
        headerText: Color?,
        inputBackground: Color?,
        inputText: Color?,
        userMessageBackground: Color?,
        userMessageText: Color?,
        maintenanceHeaderBackground: Color?
    ) {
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

    /**
     * Clear the custom theme
     */
    override fun clearCustomTheme() {
        config.clearCustomTheme()
    }

    /**
     * Set whether the input field should be hidden in the chat UI
     */
    fun setInputFieldHidden(hidden: Boolean) {
        session.inputFieldHidden = hidden
    }

    /**
     * Check if the input field is currently hidden
     */
    fun isInputFieldHidden(): Boolean {
        return session.inputFieldHidden
    }

    /**
     * The instance is fully set up by its constructor, so this override does nothing.
     */
    override fun start(
        application: Application,
        botKey: String,
        languageCode: String,
        authTokenCallback: ((String) -> Deferred<String>)?
    ) {
        // Nothing to do here: the instance is set up by its constructor, see Companion.start
    }

    /**
     * Handle incoming notification
     */
    // (see handleNotification above)

    /**
     * Set the language for the chat session
     * @param languageCode The language code (e.g., "en", "nb", "nn")
     */
    override fun setLanguage(languageCode: String) {
        try {
            val cacheSettings = MyIsolatedKoinContext.koin.get<CacheSettings>()
            val networkCalls = MyIsolatedKoinContext.koin.get<NetworkCalls>()
            val cacheEventsFlow = MyIsolatedKoinContext.koin.get<SettingsEventsFlow>()

            // The update runs asynchronously and this method returns at once. The catch covers
            // only the Koin lookups and the launch, not failures inside applyLanguage.
            GlobalScope.launch {
                applyLanguage(networkCalls, languageCode, cacheSettings, this@ChatKindlySDK, cacheEventsFlow)
            }

        } catch (e: Exception) {
            Logger.log(level = LogLevelEnum.ERROR,
                tag = TAG, message = "error updating language: ${e.message}")
            SentryHelper.reportError(
                throwable = e,
                tags = mapOf("action" to "update_language")
            )
        }
    }
}
