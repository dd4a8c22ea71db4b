/*
 * Runs one chat connection from start to end. initialize loads settings and calls the connect
 * endpoint through initKindly. initPusher then builds a Pusher client, and
 * connectAndSubscribeToPusher and subscribe listen on a private channel named from a fixed prefix
 * plus the session token. Socket events and latest-message HTTP fetches go through
 * processIncomingEvent or processMessage, which drop repeated ids, store each message in session
 * and post it to the active callback on the main looper, or queue it until subscribe stores a
 * callback. Shared state lives in Session, LifecycleVars and this class's atomic flags, mutexes
 * and connection StateFlow; disconnect marks the session DISCONNECTED at once and closes the
 * socket asynchronously, while reconnectIfNeeded, forceReconnection and
 * checkAndRecoverStuckConnection rebuild a dropped socket. The remaining methods wrap REST calls
 * for messages, buttons, contact details, uploads, downloads, handover, chat logs and encrypted
 * push notifications.
 */
package no.ixvora.chatsdk.chat.sdk.domain

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange
import com.pusher.client.util.HttpChannelAuthorizer
import java.io.File
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.CoreSDKConfig
import no.ixvora.chatsdk.chat.KindlySDKConfig
import no.ixvora.chatsdk.chat.common.extensions.isTrue
import no.ixvora.chatsdk.chat.core.AppStateObserver
import no.ixvora.chatsdk.chat.core.ContextHolder
import no.ixvora.chatsdk.chat.core.DateUtils
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.core.Utils
import no.ixvora.chatsdk.chat.core.config.Config
import no.ixvora.chatsdk.chat.core.config.RuntimeEnvironment
import no.ixvora.chatsdk.chat.core.metrics.MetricKeys
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.core.socket.PusherSocket
import no.ixvora.chatsdk.chat.data.FileStore
import no.ixvora.chatsdk.chat.data.validateAttachment
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.domain.base.BaseUseCase
import no.ixvora.chatsdk.chat.domain.base.Result
import no.ixvora.chatsdk.chat.domain.cache.CacheSettings
import no.ixvora.chatsdk.chat.domain.entites.ButtonChat
import no.ixvora.chatsdk.chat.domain.mapper.convertToAttachment
import no.ixvora.chatsdk.chat.domain.mapper.toButtonSDK
import no.ixvora.chatsdk.chat.domain.mapper.toMessageSDK
import no.ixvora.chatsdk.chat.extensions.insertInOrder
import no.ixvora.chatsdk.chat.models.TypingEventManager
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel
import no.ixvora.chatsdk.chat.sdk.data.api.Api
import no.ixvora.chatsdk.chat.sdk.data.api.AuthGenerator
import no.ixvora.chatsdk.chat.sdk.data.api.Endpoint
import no.ixvora.chatsdk.chat.sdk.data.api.HTTPClient
import no.ixvora.chatsdk.chat.sdk.data.api.HTTPHeader
import no.ixvora.chatsdk.chat.sdk.data.api.NetworkCalls
import no.ixvora.chatsdk.chat.sdk.data.api.SettingsApi
import no.ixvora.chatsdk.chat.sdk.data.api.interceptors.CommonHeadersInterceptor
import no.ixvora.chatsdk.chat.sdk.data.core.AuthState
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.core.Promise
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.data.core.gson
import no.ixvora.chatsdk.chat.sdk.data.entity.AgentStartedTypingDTO
import no.ixvora.chatsdk.chat.sdk.data.entity.AgentStoppedTypingDTO
import no.ixvora.chatsdk.chat.sdk.data.entity.BotStartedTypingDTO
import no.ixvora.chatsdk.chat.sdk.data.entity.BotStoppedTypingDTO
import no.ixvora.chatsdk.chat.sdk.data.entity.ConnectModel
import no.ixvora.chatsdk.chat.sdk.data.entity.ConnectionResponse
import no.ixvora.chatsdk.chat.sdk.data.entity.ContactDetailsAction
import no.ixvora.chatsdk.chat.sdk.data.entity.ContactDetailsResponse
import no.ixvora.chatsdk.chat.sdk.data.entity.DeleteChatLogsResponse
import no.ixvora.chatsdk.chat.sdk.data.entity.Format
import no.ixvora.chatsdk.chat.sdk.data.entity.ImageItem
import no.ixvora.chatsdk.chat.sdk.data.entity.MessageActionResponse
import no.ixvora.chatsdk.chat.sdk.data.entity.MessageData
import no.ixvora.chatsdk.chat.sdk.data.entity.MessageResponse
import no.ixvora.chatsdk.chat.sdk.data.entity.NotificationPayload
import no.ixvora.chatsdk.chat.sdk.data.entity.OEmbedData
import no.ixvora.chatsdk.chat.sdk.data.entity.TakeoverData
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.AttachmentEventData
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.AttachmentUploadContext
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.SettingsResponse
import no.ixvora.chatsdk.chat.sdk.data.mapper.toButtonData
import no.ixvora.chatsdk.chat.sdk.data.mapper.toSDKMessage
import no.ixvora.chatsdk.chat.sdk.data.store.LocalDataStore
import no.ixvora.chatsdk.chat.sdk.data.store.entity.MessageDataSDK
import okhttp3.ResponseBody
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import retrofit2.Response

/**
 * The caller supplies every constructor input. BaseUseCase receives the dispatcher, and the
 * coroutines this class launches for connect, subscribe, disconnect and reconnect work run on it
 * too. networkCalls provides the promise-based calls and the HTTP client. session holds the
 * per-connection state that the methods here read and write: token, chat id, messages, connection
 * state and handover state.
 */
class ChatManager(internal val koin: Koin, internal val dispatcher: CoroutineDispatcher, internal val fileStore: FileStore, private val config: CoreSDKConfig, internal val session: Session, private val networkCalls: NetworkCalls, internal val cacheSettings: CacheSettings) : BaseUseCase(dispatcher), KoinComponent {
    internal val tag = LoggerEnum(ChatManager::class.java.simpleName)
    /**
     * This flag is set only after AppStateObserver.initialize returns without throwing, so a
     * failed attempt is tried again on the next initialize call.
     */
    private var appStateObserverInitialized = false // Prevent duplicate initialization attempts
    
    // Connection flags and mutexes guarding concurrent socket operations
    private val enableAutoReconnect = AtomicBoolean(true)
    /**
     * Only the compareAndSet in connectAndSubscribeToPusher sets this flag. It is cleared by the
     * socket onError, an exception in that method, the 15-second timer, disconnect,
     * forceReconnection, cleanup, reenableAutoReconnect and checkAndRecoverStuckConnection. While
     * it is set, reconnectIfNeeded returns without acting and connectAndSubscribeToPusher drops
     * new attempts.
     */
    internal val isConnectingInProgress = AtomicBoolean(false)
    /**
     * reconnectIfNeeded and forceReconnection each hold this lock for their whole body, so their
     * checks never overlap. The reconnectIfNeeded call nested in forceReconnection launches a new
     * coroutine that waits for the lock instead of deadlocking.
     */
    private val reconnectionMutex = Mutex()
    /**
     * Taken only with tryLock, so a second connectAndSubscribeToPusher call while the lock is held
     * is dropped, not queued.
     */
    private val connectionMutex = Mutex()
    /**
     * Serializes the asynchronous socket teardown in disconnect; disconnects that queue behind it
     * run one after another.
     */
    private val disconnectionMutex = Mutex()
    /**
     * subscribe and unSubscribe share this lock, so a subscription and an unsubscription of the
     * channel never interleave. Both launch on the dispatcher, so their callers return before the
     * lock is taken.
     */
    private val subscriptionMutex = Mutex()
    
    // Pusher connection state provider
    private val _pusherConnectionStateFlow = MutableStateFlow(ConnectionState.DISCONNECTED)
    
    // Function to update state for this instance
    internal fun updatePusherState(newState: ConnectionState) {
        // Only the StateFlow changes; the Pusher client is not touched. It is called by initPusher
        // when it builds the first client, by the CONNECTED listeners in
        // connectAndSubscribeToPusher and reconnectIfNeeded, by the listener in disconnectPusher,
        // and by disconnect when no client exists. Because StateFlow conflates equal values,
        // writing the current value again emits nothing new to collectors.
        val previous = _pusherConnectionStateFlow.value
        _pusherConnectionStateFlow.value = newState
        Logger.log(LogLevelEnum.DEBUG, tag, "pusherConnectionStateFlow updated: $previous → ${newState.name} (thread=${Thread.currentThread().name})")
        Logger.log(LogLevelEnum.DEBUG, tag, "📊 ChatManager instance updating state: $this")
        Logger.log(LogLevelEnum.DEBUG, tag, "📊 StateFlow instance being updated: $pusherConnectionStateFlow (value now=${pusherConnectionStateFlow.value})")
    }

    // Lazy dependency injection using Koin
    internal val api: Api by lazy { koin.get() }
    /**
     * A getter, not a stored field, so networkCalls' httpClient property is read again on each
     * access.
     */
    internal val httpClient: HTTPClient get() = networkCalls.httpClient
    /**
     * These lazy fields resolve from the constructor's koin on first use, not from the context
     * getKoin returns.
     */
    private val settingsApi: SettingsApi by lazy { koin.get() }
    private val store: LocalDataStore by lazy { koin.get() }
    private val authGenerator: AuthGenerator by lazy { koin.get() }
    /**
     * Uses check ::pusher.isInitialized first. Once assigned, the field stays initialized;
     * initPusher assigns a new client each time it runs instead of reusing the old one.
     */
    internal lateinit var pusher: Pusher
    /**
     * Kept so setupPersistentConnectionListener can unbind the previous listener before it creates
     * a replacement.
     */
    private var persistentConnectionListener: ConnectionEventListener? = null
    /**
     * Holds the last connect-response body from initKindly. initialize returns it when the session
     * is already CONNECTED; it is null until a body arrives.
     */
    private var _connectionResponse: ConnectionResponse? = null
    internal var socket: PusherSocket? = null
    /**
     * subscribe writes this field when it takes its lock and again on each socket event.
     * fetchAndAddLatestMessages, flushPendingMessages and reconnectIfNeeded read it. While it is
     * null, processed messages wait in pendingMessages.
     */
    private var activeMessageCallback: ((MessageDataSDK) -> Unit)? = null
    private var callbackStoredAt: Long = 0L
    /**
     * Messages processed while no callback was given; flushPendingMessages delivers them.
     */
    private val pendingMessages = mutableListOf<MessageDataSDK>()

    /**
     * Initialize Kindly with authentication token.
     */
    private suspend fun initKindly(chatBotKey: String, languageCode: String?, messageCallback: (MessageDataSDK) -> Unit): Response<ConnectionResponse> {
        // Runs the connect call. When a body arrives, it stores the token, chat id and bot in
        // session before building the socket, because initPusher puts the token in its auth header
        // and subscribe builds the channel name from session.kindlyToken. The Response is returned
        // unchanged, so initialize can still read isSuccessful and the HTTP code when no body came
        // back.
        Logger.log(LogLevelEnum.DEBUG, tag, "initKindly, connectionState = ${session.connectionState.value}")
        
        // Reset session state for new connection
        session.reset()
        // session.reset runs first so state from an earlier chat does not carry into this one. The
        // CONNECTING value set here is what the check after the network call compares against.
        session.stage = Stage.STARTED
        session.connectionState.value = KindlyConnectionState.CONNECTING
        // The greeting flags below are read after LifecycleVars.clear. A null includeGreetings
        // counts as true, so greetings are requested unless it was explicitly false.
        LifecycleVars.clear()
        val includeGreetings = LifecycleVars.includeGreetings ?: true
        val shouldGreet = LifecycleVars.shouldGreet
        Logger.log(LogLevelEnum.DEBUG, tag, "🌐 Calling /connect with includeGreeting=$includeGreetings, shouldGreet=${shouldGreet ?: "null"}")
        
        // This call suspends until the response arrives. Meanwhile disconnect may switch
        // connectionState to DISCONNECTED, and the check inside the body block detects that.
        val data = api.connect(
            key = chatBotKey,
            language = languageCode,
            triggerDialogueId = LifecycleVars.triggerDialogueId,
            includeGreeting = includeGreetings,
            greet = LifecycleVars.shouldGreet,
            connectModel = ConnectModel()
        )
        Logger.log(LogLevelEnum.DEBUG, tag, "initKindly response = ${data.body()}")

        // Clear KindlyContext after use
        LifecycleVars.kindlyContext = null

        // An error status leaves the Retrofit body null, so none of the session setup runs.
        // handlePostConnectAuth still runs, and the raw response is still returned.
        data.body()?.let { response ->
            Logger.log(LogLevelEnum.DEBUG, tag, "📡 API Response received - botName: '${response.botName}', botAvatar: '${response.botAvatar}'")
            
            // Store connection response for external access
            _connectionResponse = response
            
            // The token is stored before the check for a disconnect during the call, so an
            // abandoned connect still leaves its token in session.
            session.kindlyToken = response.token
            // A response without chatId leaves session.chatId, store.chatId and the metrics chat
            // id as they were.
            response.chatId?.let {
                session.chatId = it
                store.chatId = it
                // Update MetricsService with chat ID
                MetricsService.setChatId(it)
            }
            
            // Initialize bot information
            val botModel = response.getBot()
            Logger.log(LogLevelEnum.DEBUG, tag, "🤖 Created BotModel - id: '${botModel.id}', name: '${botModel.name}', avatarURL: '${botModel.avatarURL}'")
            session.currentBot = botModel
            Logger.log(LogLevelEnum.DEBUG, tag, "✅ session.currentBot set successfully")
            
            // Set bot initialization completed immediately after bot data is set
            session.completeBotInitialization()
            
            // Set allGreetingsHideInput flag
            session.allGreetingsHideInput = response.allGreetingsHideInput ?: false
            
            // Check if we disconnected during the API call
            if (session.connectionState.value != KindlyConnectionState.CONNECTING) {
                Logger.log(LogLevelEnum.WARNING, tag, "⚠️ Skipping connection setup because current state is ${session.connectionState.value} (likely disconnected during API call)")
                // return@let leaves only the body block. No socket is created and the greetings
                // are not delivered, but handlePostConnectAuth below still runs and the response
                // is still returned.
                return@let
            }
            
            // Reset greeting parameters after successful /connect call, before CONNECTED runs the
            // success callback, which would otherwise trigger the dialogue a second time
            LifecycleVars.resetGreetings()

            // Only set connection state to connected if we haven't disconnected
            session.connectionState.value = KindlyConnectionState.CONNECTED
            // Once the stage is CONNECTED_TO_KINDLY, later initialize calls skip the settings
            // load, which runs only at NONE or STARTED.
            session.stage = Stage.CONNECTED_TO_KINDLY
            
            // Send connection metric after successful connection
            MetricsService.sendEvent(
                MetricKeys.CONNECTION_EVENT,
                labels = mapOf("status" to "success", "event_type" to "connect")
            )
            
            // initPusher has to run first, because connectAndSubscribeToPusher needs the client it
            // assigns. The connect itself runs later on the dispatcher, so the greeting handling
            // below can run before the socket is up.
            initPusher(response.token)
            connectAndSubscribeToPusher(messageCallback)
            
            // Check for live translation system dialogue
            if (response.hasLiveTranslationSystemDialogue) {
                Logger.log(LogLevelEnum.DEBUG, tag, "📨 /connect response contains live_translation_system_dialogue")
                response.liveTranslationSystemDialogue?.let { liveTranslationDialogue ->
                    val sdkMessage = liveTranslationDialogue.toSDKMessage()
                    // These messages go straight into the session list with add, not through
                    // processMessage. That means no duplicate check, no ordered insert and no
                    // received metric, and messageCallback runs synchronously on the current
                    // thread instead of through the main looper.
                    session.messages.value.add(sdkMessage)
                    session.updateInputFieldVisibility(sdkMessage)
                    messageCallback(sdkMessage)
                    Logger.log(LogLevelEnum.DEBUG, tag, "✅ Live translation message handled from /connect (messageId: ${sdkMessage.id})")
                }
            } else {
                Logger.log(LogLevelEnum.DEBUG, tag, "ℹ️ /connect response does NOT contain live_translation_system_dialogue")
            }
            
            // Check for greeting message
            if (response.hasGreeting) {
                Logger.log(LogLevelEnum.DEBUG, tag, "📨 /connect response contains greeting message")
                response.greeting?.let { greetingMessage ->
                    val sdkMessage = greetingMessage.toSDKMessage()
                    // Same direct path as the translation dialogue above, so the greeting reaches
                    // the callback before any socket or latest-fetch message can.
                    session.messages.value.add(sdkMessage)
                    session.updateInputFieldVisibility(sdkMessage)
                    messageCallback(sdkMessage)
                    Logger.log(LogLevelEnum.DEBUG, tag, "✅ Greeting message handled from /connect (messageId: ${sdkMessage.id}, text preview: ${sdkMessage.message?.take(50)}...)")
                }
            } else {
                Logger.log(LogLevelEnum.DEBUG, tag, "ℹ️ /connect response does NOT contain greeting message")
            }
        }
        // Errors from re-authentication are reported and swallowed, so a connect that succeeded
        // still returns its response.
        try {
            handlePostConnectAuth()
        } catch (e: Exception) {
            Logger.log(tag, "initKindly exception = ${e.message}")
            SentryHelper.reportError(e, tags = mapOf("action" to "init_kindly_auth"))
        }
        return data
    }

    /**
     * Clears the stored auth token and state, then authenticates afresh for the new connection.
     */
    internal suspend fun handlePostConnectAuth() {
        // Any exception propagates to the caller; initKindly catches and reports it.
        // authenticateWithAuthToken runs only after the stored token is deleted and the state is
        // set to NONE.
        authGenerator.deleteAuthToken()
        authGenerator.storeAuthState(AuthState.NONE)
        authGenerator.authenticateWithAuthToken(true)
    }

    /**
     * Initialize Pusher with authentication token.
     */
    private fun initPusher(token: String) {
        // Builds a new client for the given token without connecting it; connectToPusher does
        // that. The channel authorizer sends the chat token plus the common headers with each
        // private-channel authorization request.
        Logger.log(LogLevelEnum.DEBUG, tag, "initPusher")
        val authorizer = HttpChannelAuthorizer(Config.address("https://bot.chat-service.example/chatbubble/v2/auth/pusher"))
        // The !! throws when ContextHolder holds no application context, so this method must run
        // after that context is stored.
        val headers = CommonHeadersInterceptor.defaultHeaders(session, ContextHolder.appContext!!)
        val map = HashMap<String, String>()
        map["kindly-chatbubble-token"] = token
        // putAll runs after the token entry, so a default header under the same key would replace
        // the token value.
        map.putAll(headers)
        authorizer.setHeaders(map)
        val options = PusherOptions().setChannelAuthorizer(authorizer).setCluster(config.cluster)
        // A custom server takes the socket to its own host and port; otherwise the cluster stands.
        RuntimeEnvironment.customOverride()?.let { override ->
            options.setHost(URI(override.serverUrl).host).setWsPort(override.pusherPort).setWssPort(override.pusherPort).setUseTLS(override.serverUrl.startsWith("https"))
        }
        // Read before the assignment below. On a rebuild the state flow keeps its current value,
        // so collectors do not see a DISCONNECTED step just because the client was replaced.
        val isReconnection = ::pusher.isInitialized
        // The key depends on the current runtime environment and any custom override, the same
        // inputs that pick the host settings above.
        pusher = Pusher(Config.pusherKey(RuntimeEnvironment.current(), RuntimeEnvironment.customOverride()), options)
        Logger.log(tag, "pusher = $pusher")
        if (!isReconnection) {
            updatePusherState(ConnectionState.DISCONNECTED)
            Logger.log(LogLevelEnum.VERBOSE, tag, "initial pusher state set to DISCONNECTED")
        } else {
            Logger.log(LogLevelEnum.VERBOSE, tag, "pusher re-initialized, keeping current state: ${_pusherConnectionStateFlow.value}")
        }
        // When called from initKindly the state is already CONNECTED, so the else branch only
        // logs. The state moves to CONNECTED only from CONNECTING; a DISCONNECTED set by a
        // concurrent disconnect stays as it is.
        if (session.connectionState.value == KindlyConnectionState.CONNECTING) {
            session.connectionState.value = KindlyConnectionState.CONNECTED
        } else {
            Logger.log(LogLevelEnum.WARNING, tag, "⚠️ initPusher: Skipping state update to CONNECTED because current state is ${session.connectionState.value}")
        }

        // Set up persistent connection listener for app lifecycle reconnection
        setupPersistentConnectionListener()
    }

    
    /**
     * Setup persistent connection listener for app lifecycle reconnection.
     * This listener will handle reconnection when the app comes back from background.
     */
    private fun setupPersistentConnectionListener() {
        // Remove any existing persistent listener
        if (::pusher.isInitialized && persistentConnectionListener != null) {
            // The old listener is removed from the client currently in the field before the field
            // gets a new listener object.
            pusher.connection.unbind(ConnectionState.CONNECTED, persistentConnectionListener)
        }
        
        SentryHelper.addBreadcrumb("socket", "Setting up persistent connection listener")
        
        // Create new persistent listener for app lifecycle reconnection
        persistentConnectionListener = object : ConnectionEventListener {
            override fun onConnectionStateChange(change: ConnectionStateChange) {
                when (change.currentState) {
                    // Because the listener is bound to CONNECTED only, this runs on the client's
                    // first connect and again each time it reconnects. Each time it fetches
                    // messages newer than the last one held, to fill the gap while the socket was
                    // down.
                    ConnectionState.CONNECTED -> {
                        Logger.log(LogLevelEnum.INFO, tag, "Persistent listener: Socket reconnected. Fetching latest messages...")
                        SentryHelper.addBreadcrumb("socket", "Persistent listener detected reconnection", data = mapOf("state" to change.currentState.toString()))
                        fetchAndAddLatestMessages()
                    }
                    else -> {
                        // No action needed for other state changes
                    }
                }
            }

            override fun onError(message: String?, code: String?, e: Exception?) {
                Logger.log(LogLevelEnum.ERROR, tag, "Persistent listener error: $message")
                e?.let {
                    SentryHelper.reportError(
                        throwable = it,
                        tags = mapOf("error_type" to "connection_listener_error"),
                        extras = mapOf("message" to (message ?: "unknown"), "code" to (code ?: "unknown"))
                    )
                }
            }
        }
        
        // Bind the persistent listener to connection state changes
        if (::pusher.isInitialized) {
            // Bound for CONNECTED alone, so no other transition reaches onConnectionStateChange
            // through this binding.
            pusher.connection.bind(ConnectionState.CONNECTED, persistentConnectionListener)
        }
    }
    
    /**
     * Run a connect request that was queued while disconnecting.
     */
    private fun executePendingConnectRequest() {
        // The field is cleared before the request is launched, so the same request cannot run
        // twice, and a request that queues another connect while it runs keeps that new entry. The
        // request runs on Dispatchers.Main in a new scope, detached from the caller.
        LifecycleVars.pendingConnectRequest?.let { request ->
            Logger.log(LogLevelEnum.DEBUG, tag, "🔄 Executing pending connect request after disconnect")
            LifecycleVars.pendingConnectRequest = null

            CoroutineScope(Dispatchers.Main).launch {
                request()
            }
        }
    }

    /**
     * Handle bot started typing event.
     */
    private fun handleBotStartedTypingEvent(data: String) {
        // subscribe's socket listener sends bot_started_typing here. Nothing happens unless the
        // settings enable typingIndicator, and settings that have not loaded yet count as
        // disabled.
        val settingsResponse = LifecycleVars.settingsResponse
        val typingIndicatorEnabled = settingsResponse?.settings?.typingIndicator == true

        if (!typingIndicatorEnabled) {
            Logger.log(LogLevelEnum.DEBUG, tag, "Typing indicator is disabled in settings, ignoring bot_started_typing event")
            return
        }

        // subscribe passes an empty string when the event carries no data. Gson returns null for
        // empty input, which leads to the error branch.
        val typingData = gson.fromJson(data, BotStartedTypingDTO::class.java)
        if (typingData != null) {
            Logger.log(LogLevelEnum.DEBUG, tag, "Bot started typing event handled with TTL: ${typingData.ttl}")
            // Use TTL from event payload, fallback to settings, then default to 5 seconds
            val defaultTTL = typingData.ttl?.toLong()
                ?: settingsResponse?.settings?.typingDuration?.toLong()
                ?: 5L
            // For example, ttl 3 gives 3000 ms; no ttl with typingDuration 8 gives 8000 ms;
            // neither value gives 5000 ms.
            TypingEventManager.emitBotStartedTyping(defaultTTL * 1000) // Convert to milliseconds
        } else {
            Logger.log(LogLevelEnum.ERROR, tag, "Failed to decode bot started typing event")
        }
    }

    /**
     * Handle bot stopped typing event.
     */
    private fun handleBotStoppedTypingEvent(data: String) {
        // Same gating as the start handler. The payload is parsed only to check that it decodes;
        // none of its fields are read.
        val settingsResponse = LifecycleVars.settingsResponse
        val typingIndicatorEnabled = settingsResponse?.settings?.typingIndicator == true

        if (!typingIndicatorEnabled) {
            Logger.log(LogLevelEnum.DEBUG, tag, "Typing indicator is disabled in settings, ignoring bot_stopped_typing event")
            return
        }

        val typingData = gson.fromJson(data, BotStoppedTypingDTO::class.java)
        if (typingData != null) {
            Logger.log(LogLevelEnum.DEBUG, tag, "Bot stopped typing event handled")
            TypingEventManager.emitBotStoppedTyping()
        } else {
            Logger.log(LogLevelEnum.ERROR, tag, "Failed to decode bot stopped typing event")
        }
    }


    /**
     * Handle agent started typing event.
     */
    private fun handleAgentStartedTypingEvent(data: String) {
        // Mirror of handleBotStartedTypingEvent for agent_started_typing, with the same settings
        // gate, the same empty-data handling and the same TTL fallback chain.
        val settingsResponse = LifecycleVars.settingsResponse
        val typingIndicatorEnabled = settingsResponse?.settings?.typingIndicator == true
        if (!typingIndicatorEnabled) {
            Logger.log(LogLevelEnum.DEBUG, tag, "Typing indicator is disabled in settings, ignoring agent_started_typing event")
            return
        }

        val typingData = gson.fromJson(data, AgentStartedTypingDTO::class.java)
        if (typingData != null) {
            Logger.log(LogLevelEnum.DEBUG, tag, "Agent started typing event handled with TTL: ${typingData.ttl}")
            // Use TTL from event payload, fallback to settings, then default to 5 seconds
            val defaultTTL = typingData.ttl?.toLong()
                ?: settingsResponse?.settings?.typingDuration?.toLong()
                ?: 5L
            TypingEventManager.emitAgentStartedTyping(defaultTTL * 1000) // Convert to milliseconds
        } else {
            Logger.log(LogLevelEnum.ERROR, tag, "Failed to decode agent started typing event")
        }
    }

    /**
     * Handle agent stopped typing event.
     */
    private fun handleAgentStoppedTypingEvent(data: String) {
        // Mirror of handleBotStoppedTypingEvent for agent_stopped_typing: the payload only has to
        // decode before the stop is emitted.
        val settingsResponse = LifecycleVars.settingsResponse
        val typingIndicatorEnabled = settingsResponse?.settings?.typingIndicator == true

        if (!typingIndicatorEnabled) {
            Logger.log(LogLevelEnum.DEBUG,  tag, "Typing indicator is disabled in settings, ignoring agent_stopped_typing event")
            return
        }

        val typingData = gson.fromJson(data, AgentStoppedTypingDTO::class.java)
        if (typingData != null) {
            Logger.log(LogLevelEnum.DEBUG,  tag, "Agent stopped typing event handled")
            TypingEventManager.emitAgentStoppedTyping()
        } else {
            Logger.log(LogLevelEnum.ERROR,  tag, "Failed to decode agent stopped typing event")
        }
    }


    /**
     * Fetch and add the latest messages from the server.
     */
    fun fetchAndAddLatestMessages(retryCount: Int = 0) {
        // Seven attempts in all. retryCount runs from 0 to 6, and a retry is scheduled only while
        // retryCount is below 6.
        val maxRetries = 7
        Logger.log(LogLevelEnum.DEBUG, tag, "Fetching latest messages...")
        Logger.log(LogLevelEnum.DEBUG, tag, "📊 messages.value.size = ${session.messages.value.size}")
        Logger.log(LogLevelEnum.DEBUG, tag, "📊 messages.value.isNotEmpty() = ${session.messages.value.isNotEmpty()}")
        Logger.log(LogLevelEnum.DEBUG, tag, "📊 sdkInitializationDate = ${session.sdkInitializationDate}")
        
        // Use the timestamp of the last message so only newer messages are fetched
        val date = when {
            // The since-date takes the newest point available: the created time of the list's
            // final element, else the SDK initialization date, else now. A final element without
            // created also falls back to now.
            session.messages.value.isNotEmpty() -> {
                val lastMessage = session.messages.value.last()
                Logger.log(LogLevelEnum.DEBUG, tag, "🔍 Using LAST MESSAGE timestamp - ID: ${lastMessage.id}, created: ${lastMessage.created}")
                
                session.messages.value.last().created?.let { DateUtils.decodeDate(it) } ?: Date()
            }
            session.sdkInitializationDate != null -> {
                Logger.log(LogLevelEnum.DEBUG, tag, "🔍 Using SDK INITIALIZATION DATE")
                session.sdkInitializationDate!!
            }
            else -> {
                Logger.log(LogLevelEnum.DEBUG, tag, "🔍 Using CURRENT DATE fallback")
                Date()
            }
        }
        
        Logger.log(LogLevelEnum.DEBUG, tag, "Last message date: $date")
        SentryHelper.addBreadcrumb("api", "Fetching latest messages", data = mapOf("since" to date.toString(), "retry_count" to retryCount))
        
        // getLatestMessages returns a promise. This method returns at once and the then or catch_
        // handler runs later, so callers cannot wait for the fetch to finish.
        networkCalls.getLatestMessages(date)
            .then { latestMessageDTO ->
                Logger.log(LogLevelEnum.DEBUG, tag, "📦 Processing /latest batch response")
                SentryHelper.addBreadcrumb("api", "Successfully fetched latest messages", data = mapOf("message_count" to latestMessageDTO.chatMessages.size))
                
                // Process handover data if present
                if (latestMessageDTO.takenOver != null && latestMessageDTO.requestedTakeover != null) {
                    // Handover state is updated only when both takenOver and requestedTakeover are
                    // present; if either is missing it stays as it is.
                    Logger.log(LogLevelEnum.DEBUG, tag, "📦 /latest contains handover data: takenOver=${latestMessageDTO.takenOver}, requested=${latestMessageDTO.requestedTakeover}")
                    val takeoverData = TakeoverData(
                        latestMessageDTO.requestedTakeover,
                        latestMessageDTO.takenOver,
                        null,
                        null,
                        latestMessageDTO.supportsAttachments,
                        latestMessageDTO.handoverQueuePosition,
                        latestMessageDTO.handoverWaitTimeEstimate
                    )
                    processHandoverData(takeoverData, EventSource.LatestAPI)
                }
                
                // Update supportsAttachments if present
                if (latestMessageDTO.supportsAttachments != null) {
                    session.supportsAttachments = latestMessageDTO.supportsAttachments
                }
                
                // Process messages
                Logger.log(LogLevelEnum.DEBUG, tag, "📦 /latest contains ${latestMessageDTO.chatMessages.size} messages")
                // Each message goes through processMessage, so any message whose id is already
                // held, such as one delivered earlier by the socket, is dropped there.
                latestMessageDTO.chatMessages.forEach { ChatMessage ->
                    Logger.log(LogLevelEnum.DEBUG,  tag, "Received message from fetch: id=${ChatMessage.id}, message=${ChatMessage.message}, sender=${ChatMessage.sender}")
                    val sdkMessage = ChatMessage.toSDKMessage()
                    
                    // Populate imageCarousel from attachment_ids and attachments when it is missing
                    val enrichedMessage = if (
                        !sdkMessage.attachmentIds.isNullOrEmpty() &&
                        sdkMessage.imageCarousel.isNullOrEmpty()
                    ) {
                        Logger.log(LogLevelEnum.DEBUG,  tag, "Message has attachment_ids but no imageCarousel. Converting attachments...")
                        
                        // Find matching attachments from the attachments array
                        val matchingAttachments = latestMessageDTO.attachments?.filter {
                            // attachmentIds is known to be non-empty here; orEmpty only satisfies
                            // the nullable type.
                            it.id in sdkMessage.attachmentIds.orEmpty()
                        } ?: emptyList()
                        
                        Logger.log(LogLevelEnum.DEBUG,  tag, "Found ${matchingAttachments.size} matching attachments for message ${sdkMessage.id}")
                        
                        // For example, a message with attachmentIds a and b and no imageCarousel,
                        // where the response lists a as image/png and b as application/pdf, gets a
                        // one-item carousel built from a. A message whose matches are all
                        // non-images is kept unchanged.
                        if (matchingAttachments.isNotEmpty()) {
                            // Filter for images only
                            val imageAttachments = matchingAttachments.filter {
                                // Matching is on the MIME prefix and ignores case, so image/JPEG
                                // counts. processIncomingEvent instead accepts image anywhere in
                                // the type.
                                it.type.startsWith("image/", ignoreCase = true)
                            }
                            
                            if (imageAttachments.isNotEmpty()) {
                                Logger.log(LogLevelEnum.DEBUG,  tag, "Converting ${imageAttachments.size} image attachments to imageCarousel")
                                
                                // An attachment without url gets a URL built from Config.address
                                // and its storagePath. The carousel size is stored next to the
                                // list so the two fields agree.
                                val imageCarousel = imageAttachments.map { attachment ->
                                    val attachmentUrl = attachment.url
                                        ?: Config.address("https://bot.chat-service.example/chatbubble/v2/attachment/${attachment.storagePath}")
                                    
                                    Logger.log(LogLevelEnum.DEBUG,  tag, "Created ImageItem with URL: $attachmentUrl")
                                    
                                    ImageItem(attachment.id, attachmentUrl, null, null, attachment.name, null, null)
                                }
                                
                                // copy leaves the parsed message unchanged; only the enriched copy
                                // is processed.
                                sdkMessage.copy(
                                    imageCarousel = imageCarousel,
                                    imageCarouselSize = imageCarousel.size
                                )
                            } else {
                                sdkMessage
                            }
                        } else {
                            sdkMessage
                        }
                    } else {
                        sdkMessage
                    }
                    
                    // activeMessageCallback is null until subscribe has run at least once.
                    // Messages fetched before that are stored in the session and kept for
                    // flushPendingMessages.
                    processMessage(enrichedMessage, EventSource.LatestAPI, activeMessageCallback)
                }
                
                Logger.log(LogLevelEnum.DEBUG, tag, "Finished processing latest messages")
            }
            .catch_ { error ->
                Logger.log(LogLevelEnum.ERROR,  tag, "Detailed error in fetchAndAddLatestMessages: ${error.message}")
                SentryHelper.addBreadcrumb("api", "Failed to fetch latest messages", data = mapOf("error" to (error.message ?: "unknown"), "retry_count" to retryCount))
                
                Logger.log(LogLevelEnum.ERROR, tag, "Error type: ${error.javaClass.simpleName}")

                // Retry mechanism
                if (retryCount < maxRetries - 1) {
                    // The wait grows linearly: retryCount 0 waits 1000 ms and retryCount 5 waits
                    // 6000 ms, about 21 seconds across all six retries.
                    val delayTime = 1000L * (retryCount + 1)
                    Logger.log(LogLevelEnum.DEBUG, tag, "Retrying fetchAndAddLatestMessages after $delayTime ms")
                    // Each retry runs in a new Main scope that nothing here keeps a handle to, so
                    // disconnect does not cancel a retry that is already waiting.
                    CoroutineScope(Dispatchers.Main).launch {
                        delay(delayTime)
                        fetchAndAddLatestMessages(retryCount + 1)
                    }
                } else {
                    Logger.log(LogLevelEnum.ERROR, tag, "Max retries reached. Unable to fetch latest messages.")
                    SentryHelper.reportError(error, tags = mapOf("action" to "fetch_latest_messages_max_retries"))
                }
            }
    }

    /**
     * Process incoming events from both Pusher and HTTP sources.
     * Ensures only one processor handles each event type.
     *
     * @param data Event data (type depends on eventType)
     * @param eventType Type of event to process
     * @param source Source of the event (Pusher or HTTP API)
     */
    internal fun processIncomingEvent(
        data: Any?,
        eventType: IncomingEventType,
        source: EventSource,
        messageCallback: ((MessageDataSDK) -> Unit)? = null
    ) {
        // subscribe sends socket messages, attachment updates and takeovers through here. Typing
        // events from that listener go to the handle*TypingEvent methods instead, so the typing
        // branches below only serve callers that pass typing events in directly.
        Logger.log(LogLevelEnum.DEBUG,  tag, "📥 Processing event from ${source.name}: $eventType")
        when (eventType) {
            is IncomingEventType.Message -> {
                // MessageData is converted with toSDKMessage, an already converted MessageDataSDK
                // is used as is, and anything else, null included, is logged and dropped.
                when (data) {
                    is MessageData -> {
                        processMessage(
                            chatMessage = data.toSDKMessage(),
                            source = source,
                            messageCallback = messageCallback
                        )
                    }
                    is MessageDataSDK -> {
                        processMessage(
                            chatMessage = data,
                            source = source,
                            messageCallback = messageCallback
                        )
                    }
                    else -> Logger.log(LogLevelEnum.ERROR, tag, "Failed to cast message data")
                }
            }

            is IncomingEventType.Takeover -> {
                when (data) {
                    is TakeoverData -> processHandoverData(data, source)
                    else -> Logger.log(LogLevelEnum.ERROR, tag, "Failed to cast takeover data")
                }
            }

            
            is IncomingEventType.Attachments -> {
                // A payload that is not AttachmentEventData, null included, ends processing
                // without a log.
                val attachmentData = data as? AttachmentEventData ?: return
                val attachments = attachmentData.attachments
                
                // Check if this is an image or file
                val isImage = attachments.any { it.type.contains("image", ignoreCase = true) }
                val imageCarousel = if (isImage) {
                    attachments.mapNotNull { attachment ->
                        val url = attachment.url ?: attachment.storagePath?.let { 
                            Config.address("https://bot.chat-service.example/chatbubble/v2/attachment/$it") 
                        }
                        url?.let {
                            ImageItem(attachment.id, it, null, null, attachment.name, null, null)
                        }
                    }
                } else null
                
                // For non-image batches the URL list names the files, and the first attachment's
                // name becomes the message text. Entries with neither url nor storagePath are
                // skipped.
                val attachmentUrls = if (!isImage) {
                    attachments.mapNotNull { attachment ->
                        attachment.url ?: attachment.storagePath?.let { 
                            Config.address("https://bot.chat-service.example/chatbubble/v2/attachment/$it") 
                        }
                    }
                } else emptyList()
                
                // The built message takes its sender and created time from the first attachment
                // and its chatMessageId from the event. The positional arguments must follow the
                // order of the MessageDataSDK constructor.
                processMessage(
                    chatMessage = MessageDataSDK(
                        null, null, null, null, null, null, false,
                        attachments.firstOrNull()?.sender,
                        null, null, null, null,
                        if (!isImage) attachments.firstOrNull()?.name else null,
                        null,
                        attachmentUrls,
                        attachments.map { it.id },
                        null,
                        emptyList(),
                        imageCarousel,
                        imageCarousel?.size,
                        null, null, null,
                        emptyList(),
                        null, null, null, null, null, null, null, null, null, null, null, null,
                        emptyList(),
                        null, null, null, null,
                        attachments.firstOrNull()?.created,
                        null,
                        attachmentData.chatMessageId,
                        null, null, null, null, null, null, null, null
                    ),
                    source = source,
                    messageCallback = messageCallback
                )
            }
            

            is IncomingEventType.TypingStarted -> {
                // Only Pusher sends typing events
                if (source is EventSource.Pusher) {
                    // Typing from any source other than Pusher, or with typingIndicator off, is
                    // ignored, as in the handle*TypingEvent methods.
                    val settings = LifecycleVars.settingsResponse?.settings
                    if (settings?.typingIndicator == true) {
                        val typingData = data as? String ?: return
                        // isAgent picks which DTO to parse and which emitter to call. The duration
                        // follows the same chain: ttl, then typingDuration, then 5 seconds.
                        if (eventType.isAgent) {
                            val typingEvent = gson.fromJson(typingData, AgentStartedTypingDTO::class.java)
                            typingEvent?.let {
                                val typingDuration = it.ttl?.toLong()
                                    ?: settings.typingDuration?.toLong()
                                    ?: 5L
                                TypingEventManager.emitAgentStartedTyping(typingDuration * 1000)
                            }
                        } else {
                            val typingEvent = gson.fromJson(typingData, BotStartedTypingDTO::class.java)
                            typingEvent?.let {
                                val typingDuration = it.ttl?.toLong()
                                    ?: settings.typingDuration?.toLong()
                                    ?: 5L
                                TypingEventManager.emitBotStartedTyping(typingDuration * 1000)
                            }
                        }
                    }
                }
            }

            is IncomingEventType.TypingStopped -> {
                // Only Pusher sends typing events
                if (source is EventSource.Pusher && (LifecycleVars.settingsResponse?.settings?.typingIndicator == true)) {
                    val typingData = data as? String ?: return
                    if (eventType.isAgent) {
                        val typingEvent = gson.fromJson(typingData, AgentStoppedTypingDTO::class.java)
                        if (typingEvent != null) {
                            TypingEventManager.emitAgentStoppedTyping()
                        }
                    } else {
                        val typingEvent = gson.fromJson(typingData, BotStoppedTypingDTO::class.java)
                        if (typingEvent != null) {
                            TypingEventManager.emitBotStoppedTyping()
                        }
                    }
                }
            }
        }
    }

    /**
     * Process a message from any source (Pusher or HTTP).
     * Handles deduplication, callback delivery, and session state updates.
     */
    private fun processMessage(
        chatMessage: MessageDataSDK,
        source: EventSource,
        messageCallback: ((MessageDataSDK) -> Unit)? = null
    ) {
        // The order is fixed: the duplicate check, then insertion into session messages and the
        // input-field update, then the pending queue, the metric and the callback. A duplicate
        // returns before any of these, so it is neither delivered again nor counted.
        Logger.log(LogLevelEnum.DEBUG,  tag, "📨 Processing message from ${source.name}: ${chatMessage.id}")
        SentryHelper.addBreadcrumb("message", "Processing message", null, mapOf("id" to (chatMessage.id ?: "none"), "source" to source.name))
        
        // Deduplication check
        if (session.messages.value.any { it.id == chatMessage.id }) {
            Logger.log(LogLevelEnum.DEBUG,  tag, "⚠️ Duplicate message detected: ${chatMessage.id}")
            return
        }
        
        session.messages.value.insertInOrder(chatMessage)
        session.updateInputFieldVisibility(chatMessage)
        // With no callback the message is still stored in session. It is also queued, and
        // flushPendingMessages delivers it once subscribe stores a callback.
        if (messageCallback == null) synchronized(pendingMessages) { pendingMessages.add(chatMessage) }
        
        // Track message received event
        val sender = when {
            chatMessage.fromBot == false -> "user"
            chatMessage.sender == "AGENT" -> "agent"
            else -> "bot"
        }

        // A message without exchangeType is counted as text.
        val messageType = chatMessage.exchangeType ?: "text"
        MetricsService.trackChatMessage("received", messageType, sender)
        
        // Delivery is posted to the main looper, so the callback runs after this method returns
        // and on the UI thread. An exception it throws is logged and reported, not rethrown.
        messageCallback?.let { callback ->
            Handler(Looper.getMainLooper()).post {
                try {
                    callback(chatMessage)
                    Logger.log(LogLevelEnum.DEBUG, tag, "✅ Callback invoked for ${source.name}: ${chatMessage.id}")
                } catch (e: Exception) {
                    Logger.log(LogLevelEnum.ERROR, tag, "❌ Callback failed: ${e.message}")
                    SentryHelper.reportError(e, tags = mapOf("action" to "deliver_message_callback", "source" to source.name))
                }
            }
        }
    }

    /**
     * Deliver the messages processed while no callback was given to the active callback.
     */
    fun flushPendingMessages() {
        // Without an active callback nothing happens and the queue stays as it is. Otherwise the
        // queue is copied and cleared inside the lock, and each message is then posted to the main
        // looper in the order it was queued.
        val callback = activeMessageCallback ?: return
        val messages = synchronized(pendingMessages) { pendingMessages.toList().also { pendingMessages.clear() } }
        messages.forEach { message -> Handler(Looper.getMainLooper()).post { callback(message) } }
    }

    /**
     * Process handover data from any source
     */
    internal fun processHandoverData(takeoverData: TakeoverData, source: EventSource) {

        // Sets session handover state from takeover data that comes from the socket or the latest
        // fetch. Anything beyond updating supportsAttachments happens only when the state actually
        // changes.
        Logger.log(LogLevelEnum.DEBUG, tag, "🔄 Processing handover from ${source.name}: $takeoverData")
        
        // Update supportsAttachments
        takeoverData.supportsAttachments?.let { supports ->
            session.supportsAttachments = supports
        }
        
        // Determine new handover state
        val currentState = session.handoverState.value.state

        // The first matching rule wins: isInHandover true, then a requested takeover, then
        // takeOver false. For example, a current REQUESTED with takeOver false and neither flag
        // set gives ENDED, while a current NONE with the same data stays NONE. Data with none of
        // these set gives NONE, even when the current state is STARTED.
        val newState = when {
            takeoverData.isInHandover == true -> HandoverState.STARTED
            takeoverData.hasRequestedTakeover.isTrue() -> HandoverState.REQUESTED
            takeoverData.takeOver == false -> {
                when (currentState) {
                    HandoverState.STARTED, HandoverState.REQUESTED -> HandoverState.ENDED
                    else -> HandoverState.NONE
                }
            }
            else -> HandoverState.NONE
        }
        // Set even when the state does not change; nothing in this method ever clears it.
        if (newState == HandoverState.REQUESTED || newState == HandoverState.STARTED) LifecycleVars.hasRequestedHandoverAtLeastOnce = true
        
        // The metric, stored state, agent picture and host callback run only on a real change, so
        // repeated identical events produce nothing but a log line.
        if (session.handoverState.value.state != newState) {
            Logger.log(LogLevelEnum.DEBUG, tag, "🔄 Handover state: $currentState → $newState")
            
            // Track agent connection events
            val attributes = mutableMapOf<String, String>(
                "previous_state" to currentState.name,
                "new_state" to newState.name
            )
            // toInt drops the fraction of a fractional value, so a position of 2.7 becomes 2.
            takeoverData.handoverQueuePosition?.let { position ->
                attributes["queue_position"] = position.toInt().toString()
            }
            takeoverData.handoverWaitTimeEstimate?.let { estimate ->
                attributes["wait_time_estimate"] = estimate.toInt().toString()
            }

            MetricsService.sendEvent(
                MetricKeys.AGENT_EVENT,
                labels = attributes
            )

            session.handoverState.value = Session.HandoverStateData(newState, takeoverData)

            // The agent avatar is kept only while the state is STARTED; any other new state sets
            // store.agentPic to empty.
            val agentPic = if (newState == HandoverState.STARTED) {
                takeoverData.avatar ?: ""
            } else ""
            store.agentPic = agentPic

            // The host's handover listener hears an agent taking over, and a request that ends
            // without one.
            if (newState == HandoverState.STARTED) KindlySDKConfig.kindlyDetectedHandover = true
            // For example, REQUESTED to STARTED calls the host callback once; REQUESTED to ENDED
            // or NONE calls it too; STARTED to ENDED does not.
            if (newState == HandoverState.STARTED || currentState == HandoverState.REQUESTED) ChatKindlySDK.shared.handoverCallback()

        } else {
            Logger.log(LogLevelEnum.DEBUG, tag, "🔄 Handover state unchanged: $newState")
        }
    }


    
    /**
     * Provides the StateFlow for the Pusher connection state.
     */
    val pusherConnectionStateFlow: StateFlow<ConnectionState>
        get() {
            // Returns the backing flow itself, typed as read-only, so every collector of this
            // ChatManager watches one instance.
            Logger.log(LogLevelEnum.DEBUG, tag, "📊 pusherConnectionStateFlow getter called from ChatManager: $this")
            Logger.log(LogLevelEnum.DEBUG, tag, "📊 Returning StateFlow instance: $_pusherConnectionStateFlow (current value: ${_pusherConnectionStateFlow.value})")
            return _pusherConnectionStateFlow
        }

    /**
     * Get the koin instance.
     */
    override fun getKoin(): Koin = MyIsolatedKoinContext.koin


    /**
     * Initialize the Kindly chat system.
     * 
     * @param chatBotKey The chat bot key
     * @param language The language code (optional)
     * @param messageCallback Callback for incoming messages
     * @return Result containing either the connection response or an exception
     */
    suspend fun initialize(
        chatBotKey: String,
        language: String?,
        messageCallback: (MessageDataSDK) -> Unit
    ): Result<ConnectionResponse> = wrapResponseResult {
        // Marks the session CONNECTING and loads settings when the stage is NONE or STARTED. Then
        // it either refreshes an existing connection or runs initKindly, records a failed HTTP
        // response, fetches the latest messages and starts the app-state observer once. The
        // block's Response, or an exception thrown by the settings load, is what
        // wrapResponseResult receives.
        Logger.log(LogLevelEnum.DEBUG, tag, "initialize")
        // A session that is already CONNECTED keeps that state, so the refresh branch below is
        // taken.
        if (session.connectionState.value != KindlyConnectionState.CONNECTED) session.connectionState.value = KindlyConnectionState.CONNECTING

        // Load settings if not already loaded
        if (session.stage == Stage.NONE || session.stage == Stage.STARTED) {
            try {
                // await suspends on the settings promise. A failure marks the session FAILED and
                // rethrows, so no connect is attempted.
                getSettings().await()
                Logger.log(LogLevelEnum.DEBUG, tag, "Settings loaded successfully")
                SentryHelper.addBreadcrumb("lifecycle", "Settings loaded successfully", null)
            } catch (e: Exception) {
                Logger.log(LogLevelEnum.ERROR, tag, "Failed to load settings: ${e.message}")
                SentryHelper.reportError(e, tags = mapOf("action" to "initialize_settings_failure"))
                session.connectionState.value = KindlyConnectionState.FAILED
                throw e
            }
        }

        // If already connected, just refresh messages
        if (session.connectionState.value == KindlyConnectionState.CONNECTED) {
            // This branch skips the connect call. It triggers the pending dialogue when greeting
            // params were set, starts a latest fetch and returns the stored connection response,
            // wrapped even when it is null. The messageCallback argument is not used here.
            val dialogueId = LifecycleVars.triggerDialogueId
            if (LifecycleVars.hasGreetingParams && dialogueId != null) {
                networkCalls.triggerDialogue(dialogueId)
            }
            fetchAndAddLatestMessages()
            return@wrapResponseResult Response.success(_connectionResponse)
        }

        // Initialize connection
        val data = initKindly(chatBotKey, language, messageCallback)
        
        // Track connection failure if response was not successful
        if (!data.isSuccessful) {
            // Only failed HTTP responses are counted here. Success is counted inside initKindly,
            // and an exception thrown from initKindly skips both.
            val attributes: MutableMap<String, String> = mutableMapOf("status" to "failure")
            attributes["http_status"] = data.code().toString()
            attributes["error_type"] = "http_error"
            attributes["error_message"] = data.message() ?: "Unknown error"
            MetricsService.sendEvent(
                MetricKeys.CONNECTION_EVENT,
                labels = attributes
            )
        }
        
        // After successful connection, fetch latest messages
        if (data.isSuccessful && session.connectionState.value == KindlyConnectionState.CONNECTED) {
            // Runs only when the connect succeeded and was not abandoned. The fetch starts 500 ms
            // after connect returns, while the socket setup launched inside initKindly continues
            // in the background.
            delay(500)
            fetchAndAddLatestMessages()
        }

        // Initialize AppStateObserver for foreground/background detection (only once)
        if (!appStateObserverInitialized) {
            // Errors from the observer are reported but never fail initialize; because the flag
            // stays false, the next initialize tries again.
            try {
                val appStateObserver: AppStateObserver = koin.get()
                appStateObserver.initialize(session.application)
                appStateObserverInitialized = true
                Logger.log(LogLevelEnum.INFO, tag, "✅ AppStateObserver initialized successfully")
            } catch (e: Exception) {
                Logger.log(LogLevelEnum.ERROR, tag, "❌ Cannot initialize AppStateObserver: ${e.message}")
                SentryHelper.reportError(e, tags = mapOf("action" to "init_app_state_observer"))
                // Continue without app state observer - connection persistence simply won't work
            }
        }
        data
    }

    /**
     * Connect to Pusher.
     */
    fun connectToPusher() {
        // Only starts the connection. connectAndSubscribeToPusher or reconnectIfNeeded bind the
        // listeners and subscribe; without a client this method logs and returns.
        if (!::pusher.isInitialized) {
            Logger.log(LogLevelEnum.ERROR, tag, "Pusher is not initialized")
            return
        }
        
        pusher.connect()
    }

    /**
     * Connect to Pusher and subscribe to events.
     * Uses a Mutex to prevent concurrent connection attempts.
     */
    fun connectAndSubscribeToPusher(messageCallback: (MessageDataSDK) -> Unit) {
        // Auto-reconnect is turned back on first, so after a disconnect or cleanup,
        // reconnectIfNeeded can act again. The rest runs on the dispatcher, and the method returns
        // at once.
        enableAutoReconnect.set(true)
        
        CoroutineScope(dispatcher).launch {
            // Use Mutex to ensure only one connection attempt at a time
            if (!connectionMutex.tryLock()) {
                Logger.log(LogLevelEnum.WARNING, tag, "Connection already in progress, skipping")
                return@launch
            }
            
            try {
                // Only check if we're already connecting
                if (!isConnectingInProgress.compareAndSet(false, true)) {
                    Logger.log(LogLevelEnum.WARNING, tag, "Connection already in progress, skipping")
                    return@launch
                }
                
                if (::pusher.isInitialized) {
                    connectToPusher()
                    // A new listener is bound on each call and never unbound here. Every later
                    // CONNECTED event on this client updates the state flow and calls subscribe,
                    // which skips when the channel already exists.
                    val connectionListener = object : ConnectionEventListener {
                        override fun onConnectionStateChange(change: ConnectionStateChange) {
                            if (change.currentState == ConnectionState.CONNECTED) {
                                // Update the connection state flow when connected
                                updatePusherState(ConnectionState.CONNECTED)
                                
                                subscribe(
                                    CHANNEL_BUBBLE, arrayOf(
                                    MESSAGE,
                                    TAKEOVER,
                                    AGENT_TYPING,
                                    AGENT_STOPPED_TYPING,
                                    BOT_TYPING,
                                    BOT_STOPPED_TYPING,
                                    ATTACHMENTS_UPDATED
                                ),
                                    messageCallback
                                )
                                // The connecting flag is cleared by the timeout below
                            }
                        }

                        override fun onError(
                            message: String?,
                            code: String?,
                            e: Exception?
                        ) {
                            Logger.log(LogLevelEnum.ERROR, tag, "Pusher connection error: $message")
                            // An error clears the flag early, so the next connect or reconnect
                            // does not wait for the 15-second timer.
                            isConnectingInProgress.set(false)
                            
                            e?.let {
                                SentryHelper.reportError(
                                    throwable = it,
                                    tags = mapOf("action" to "websocket_connection"),
                                    extras = mapOf("error_message" to (message ?: "unknown"), "error_code" to (code ?: "unknown"))
                                )
                            }
                        }
                    }
                    
                    // Bind the new listener
                    pusher.connection.bind(ConnectionState.CONNECTED, connectionListener)
                    
                    // Wait before clearing the connecting flag to prevent rapid reconnection attempts.
                    // The wait runs on its own, so the mutex is free for a connect after a disconnect.
                    launch {
                        // Fifteen seconds after the connect starts, a flag that is still set is
                        // cleared. One second later, a CONNECTED session with a DISCONNECTED
                        // socket triggers reconnectIfNeeded. A successful connect leaves the flag
                        // set, so this branch also runs then, and reconnectIfNeeded finds the
                        // socket CONNECTED and does nothing.
                        delay(15000)

                        // Only clear if we're still marked as connecting (timeout)
                        if (isConnectingInProgress.get()) {
                            Logger.log(LogLevelEnum.WARNING, tag, "Connection timeout after 15 seconds. Clearing connection flag")
                            isConnectingInProgress.set(false)

                            // Try a forced reconnection if the socket is still marked as disconnected
                            delay(1000)
                            if (session.connectionState.value == KindlyConnectionState.CONNECTED && 
                                isPusherDisconnected()) {
                                Logger.log(LogLevelEnum.INFO, tag, "Attempting forced reconnection after timeout")
                                reconnectIfNeeded()
                            }
                        }
                    }
                } else {
                    Logger.log(LogLevelEnum.ERROR, tag, "Pusher is not initialized")
                }
            } catch (e: Exception) {
                Logger.log(LogLevelEnum.ERROR, tag, "Exception in connectAndSubscribeToPusher: ${e.message}")
                SentryHelper.reportError(e, tags = mapOf("action" to "connectAndSubscribeToPusher_failure"))
                // Any exception clears the flag so later attempts are not blocked; the finally
                // block still releases the lock.
                isConnectingInProgress.set(false)
            } finally {
                // Always release the mutex
                connectionMutex.unlock()
            }
        }
    }

    /**
     * Disconnect from Pusher.
     */
    fun disconnect(onComplete: (() -> Unit)? = null) {
        // The synchronous part marks the session DISCONNECTED and clears messages, the pending
        // queue, the stage, session data and lifecycle vars, so an initKindly waiting on its
        // network call sees the change when the call returns. The socket teardown then runs on the
        // dispatcher under disconnectionMutex, and onComplete and any queued connect request run
        // only after it.
        SentryHelper.addBreadcrumb(
            "cancel_flow", 
            "ChatManager.disconnect() called",
            null,
            mapOf(
                "connectionState" to session.connectionState.value.toString(),
                "pusherInitialized" to ::pusher.isInitialized.toString(),
                "messageCount" to session.messages.value.size.toString()
            )
        )
        
        // Guard against redundant disconnect calls
        if (session.connectionState.value == KindlyConnectionState.DISCONNECTED) {
            // A second disconnect completes at once: onComplete runs on the caller's thread and
            // any queued connect request is launched, without touching the socket.
            Logger.log(LogLevelEnum.DEBUG, tag, "Already disconnected, skipping disconnect")
            SentryHelper.addBreadcrumb("cancel_flow", "disconnect() skipped - already disconnected", null)
            onComplete?.invoke()
            executePendingConnectRequest()
            return
        }

        // Stop app lifecycle tracking
        MetricsService.setTrackAppLifecycle(false)

        // Cancel any pending initialization when disconnecting
        try {
            // Koin's get throws when no ChatViewModel is registered in the isolated context; that
            // case is logged and disconnect continues.
            val viewModel: ChatViewModel = MyIsolatedKoinContext.koin.get()
            viewModel.cancelInitialization()
            viewModel.setClosingState()
        } catch (e: Exception) {
            Logger.log(LogLevelEnum.WARNING, tag, "Could not cancel initialization: ${e.message}")
        }

        // Auto-reconnect is off during teardown, so reconnectIfNeeded, including the call from the
        // connect timeout, returns without rebuilding the socket that is closing. The finally
        // block below turns it back on.
        enableAutoReconnect.set(false)
        isConnectingInProgress.set(false)
        
        // Immediately update the session connection state to disconnected
        session.connectionState.value = KindlyConnectionState.DISCONNECTED
        
        // A new list replaces the messages, so anything that kept a reference to the old list
        // still sees its old contents.
        session.messages.value = ArrayList()
        synchronized(pendingMessages) { pendingMessages.clear() }
        // Stage NONE makes the next initialize load settings again before connecting.
        session.stage = Stage.NONE
        session.resetWithDisconnect()
        LifecycleVars.clear()
        
        CoroutineScope(dispatcher).launch {
            // Use Mutex to ensure only one disconnection handler runs at a time
            disconnectionMutex.withLock {
                // Without a client, the state flow is still forced to DISCONNECTED, and the same
                // completion steps run as in the finally block below.
                if (!::pusher.isInitialized) {
                    Logger.log(LogLevelEnum.DEBUG, tag,"Pusher not initialized, skipping disconnect")
                    // Ensure state is updated even if pusher is not initialized
                    session.connectionState.value = KindlyConnectionState.DISCONNECTED
                    updatePusherState(ConnectionState.DISCONNECTED)
                    
                    enableAutoReconnect.set(true)
                    LifecycleVars.isCancellationInProgress.set(false)
                    onComplete?.invoke()
                    executePendingConnectRequest()
                    return@withLock
                }
                
                try {
                    // unSubscribe launches its own coroutine and unsubscribes only while the
                    // socket is CONNECTED. The 100 ms pause gives that coroutine time to run
                    // before pusher.disconnect changes the state.
                    unSubscribe(CHANNEL_BUBBLE)
                    
                    // Add a small delay to ensure unsubscribe completes
                    delay(100)
                    
                    pusher.disconnect()
                    
                    // Add a small delay to ensure disconnect completes
                    delay(100)
                    
                    Logger.log(LogLevelEnum.DEBUG, tag,"Pusher disconnected successfully.")
                    SentryHelper.addBreadcrumb("lifecycle", "Pusher disconnected successfully", null)
                    
                    // Add a longer delay to ensure state is fully updated
                    delay(500)
                } catch (e: Exception) {
                    Logger.log(LogLevelEnum.ERROR,  tag, "Error during disconnect: ${e.message}")
                    SentryHelper.reportError(e, tags = mapOf("action" to "disconnect_failure"))
                } finally {
                    // Re-enable auto-reconnect after disconnect is complete
                    enableAutoReconnect.set(true)
                    // Reset cancellation flag
                    LifecycleVars.isCancellationInProgress.set(false)
                    Logger.log(LogLevelEnum.DEBUG, tag, "Auto-reconnect re-enabled after disconnect")
                    
                    // Call completion callback after state is properly updated
                    onComplete?.invoke()
                    
                    // Execute any pending connect request that was stored during disconnect
                    executePendingConnectRequest()
                }
            }
        }
    }

    /**
     * Disconnect Pusher for testing purposes only
     * This directly disconnects the pusher connection and unsubscribes
     * once the disconnection is confirmed
     */
    fun disconnectPusher() {
        // Unlike disconnect, this leaves session state, messages and lifecycle vars as they are.
        // It only closes the socket, and acts on the channel once DISCONNECTED is reported.
        Logger.log(LogLevelEnum.DEBUG,  tag, "Disconnecting Pusher for testing purposes")
        
        if (::pusher.isInitialized) {
            // Add a connection state listener to confirm disconnection
            val disconnectListener = object : ConnectionEventListener {
                override fun onConnectionStateChange(change: ConnectionStateChange) {
                    // Bound for DISCONNECTED alone, so the value written to the flow here is
                    // DISCONNECTED. The listener unbinds itself after the first such event.
                    updatePusherState(change.currentState)
                    if (change.currentState == ConnectionState.DISCONNECTED) {
                        Logger.log(LogLevelEnum.DEBUG, tag, "Pusher disconnected for testing")
                        unSubscribe(CHANNEL_BUBBLE)
                        pusher.connection.unbind(ConnectionState.DISCONNECTED, this)
                    }
                }

                override fun onError(message: String?, code: String?, e: Exception?) {
                    val exceptionMsg = e?.message
                    Logger.log(LogLevelEnum.ERROR,  tag, "Error disconnecting Pusher: $message, code: $code, exception: $exceptionMsg")
                }
            }
            
            // Bind the listener
            pusher.connection.bind(ConnectionState.DISCONNECTED, disconnectListener)
            
            // Force disconnect
            pusher.disconnect()
        } else {
            Logger.log(LogLevelEnum.DEBUG,  tag, "Pusher not initialized, nothing to disconnect")
        }
    }

    /**
     * Get the current Kindly connection state.
     */
    fun kindlyConnectionState(): KindlyConnectionState = session.connectionState.value

    /**
     * Check if Pusher is disconnected.
     */
    fun isPusherDisconnected(): Boolean {
        // A missing client counts as disconnected; CONNECTING, RECONNECTING and DISCONNECTING
        // count as not disconnected.
        return if (::pusher.isInitialized) {
            pusher.connection.state == ConnectionState.DISCONNECTED
        } else true
    }
    
    /**
     * Check if socket connection is unhealthy.
     * 
     * This method checks multiple conditions to determine if the socket needs reconnection:
     * - Socket not initialized
     * - Socket in non-CONNECTED state (DISCONNECTED, DISCONNECTING, RECONNECTING)
     * - Network is unavailable
     * 
     * Returns true if any condition indicates an unhealthy connection.
     */
    fun isSocketConnectionUnhealthy(): Boolean {
        // Check 1: Socket not initialized
        if (!::pusher.isInitialized) {
            Logger.log(LogLevelEnum.DEBUG, tag, "Socket unhealthy: pusher not initialized")
            return true
        }
        
        // Check 2: Network unavailable
        val networkAvailable = session.networkAvailable
        // Network availability is checked before socket state, so an offline device reports
        // unhealthy even while the socket still says CONNECTED.
        if (!networkAvailable) {
            Logger.log(LogLevelEnum.DEBUG, tag, "Socket unhealthy: network unavailable")
            return true
        }
        
        // Check 3: Socket state is not CONNECTED
        val currentState = pusher.connection.state
        return when (currentState) {
            ConnectionState.CONNECTED -> {
                // Socket is healthy
                false
            }
            ConnectionState.CONNECTING -> {
                // Don't report as unhealthy if it's actively connecting
                false
            }
            ConnectionState.DISCONNECTED,
            ConnectionState.DISCONNECTING,
            ConnectionState.RECONNECTING -> {
                // Socket is not connected or in transition
                Logger.log(LogLevelEnum.DEBUG, tag, "Socket unhealthy: state=$currentState")
                true
            }
            else -> {
                // Unknown state, consider it unhealthy for safety
                Logger.log(LogLevelEnum.WARNING, tag, "Socket unhealthy: unknown state=$currentState")
                true
            }
        }
    }

    /**
     * Authenticate with JWT token.
     */
    suspend fun authenticate(jwtToken: String): Result<Map<String, Any>> = wrapResponseResult {
        authenticateJWTToken(jwtToken)
    }
    
    /**
     * Authenticate with JWT token.
     */
    suspend fun authenticateJWTToken(jwtToken: String): Response<Map<String, Any>> {
        // Sends the chat token together with the JWT behind a Bearer prefix. The raw Response is
        // returned; authenticate wraps the same call in a Result.
        return api.authenticate(
            session.kindlyToken,
            "Bearer $jwtToken"
        )
    }

    /**
     * Post a message to the chat.
     */
    suspend fun postMessage(message: MessageChat): Result<MessageResponse> = wrapResponseResult {
        // The message is converted with toMessageSDK and posted with the chat token; no local copy
        // is added to the session messages here.
        api.postMessage(session.kindlyToken, message.toMessageSDK())
    }

    /**
     * Subscribe to Pusher channel.
     */
    fun subscribe(nameChannel: String, eventNames: Array<String>, messageCallback: (MessageDataSDK) -> Unit) {
        // Runs on the dispatcher under subscriptionMutex and returns at once. The callback is
        // stored and pending messages are flushed before any client check, so queued messages
        // reach the new callback even when the subscription itself is skipped.
        CoroutineScope(dispatcher).launch {
            // Use Mutex to ensure only one subscription operation at a time
            subscriptionMutex.withLock {
                // Always store the callback for later use, even if pusher isn't ready yet
                activeMessageCallback = messageCallback
                callbackStoredAt = System.currentTimeMillis()
                // Messages a /latest fetched before any callback was stored are delivered now
                flushPendingMessages()
                
                if (!::pusher.isInitialized) {
                    Logger.log(LogLevelEnum.ERROR, tag, "Pusher is not initialized")
                    return@withLock
                }
                
                if (pusher.connection.state != ConnectionState.CONNECTED) {
                    Logger.log(LogLevelEnum.ERROR, tag, "Pusher is not connected")
                    return@withLock
                }
                
                // Check if already subscribed to prevent duplicate subscriptions
                val channelName = "$nameChannel${session.kindlyToken}"
                // The channel name is the prefix plus the session token, so a new token means a
                // new channel. A channel found under that name means a subscription already exists
                // and nothing new is bound; an exception from the lookup counts as no channel.
                val channel = try {
                    pusher.getPrivateChannel(channelName)
                } catch (e: Exception) {
                    null
                }
                
                if (channel != null) {
                    Logger.log(LogLevelEnum.WARNING, tag, "Already subscribed to channel: $channelName, skipping subscription")
                    return@withLock
                }
                
                // One listener object handles every event name bound below; an event not named in
                // the when block is ignored.
                val listener = object : PrivateChannelEventListener {
                    override fun onAuthenticationFailure(message: String?, e: Exception?) {
                        Logger.log(LogLevelEnum.ERROR, tag, "Pusher Authentication onAuthenticationFailure message = $message ${e?.message ?: ""}")
                    }

                    override fun onSubscriptionSucceeded(channelName: String?) {
                        Logger.log(LogLevelEnum.DEBUG, tag, "Pusher Authentication onSubscriptionSucceeded message = $channelName")
                        SentryHelper.addBreadcrumb("pusher", "Subscribed to Pusher channel", data = mapOf("channel" to (channelName ?: "unknown")))
                    }

                    override fun onEvent(event: PusherEvent?) {
                        val dataEvents: String? = event?.data
                        val eventName: String? = event?.eventName
                        val channelName: String? = event?.channelName
                        Logger.log(LogLevelEnum.DEBUG, tag, "Pusher Authentication onEvent eventName = $eventName $dataEvents $channelName")
                        
                        // Always store the callback for later use
                        activeMessageCallback = messageCallback
                        
                        // Before this point, onEvent sets activeMessageCallback to the callback
                        // this listener captured when it was created.
                        try {
                            when (eventName) {
                                MESSAGE -> {
                                    if (dataEvents != null) {
                                        processIncomingEvent(
                                            data = gson.fromJson(dataEvents, MessageData::class.java),
                                            eventType = IncomingEventType.Message,
                                            source = EventSource.Pusher,
                                            messageCallback = messageCallback
                                        )
                                    }
                                }
                                ATTACHMENTS_UPDATED -> {
                                    if (dataEvents != null) {
                                        val attachmentEvent = gson.fromJson(dataEvents, AttachmentEventData::class.java)
                                        processIncomingEvent(
                                            data = attachmentEvent,
                                            eventType = IncomingEventType.Attachments,
                                            source = EventSource.Pusher,
                                            messageCallback = messageCallback
                                        )
                                    }
                                }

                                TAKEOVER -> {
                                    if (dataEvents != null) {
                                        val takeoverData = gson.fromJson(dataEvents, TakeoverData::class.java)
                                        processIncomingEvent(
                                            data = takeoverData,
                                            eventType = IncomingEventType.Takeover,
                                            source = EventSource.Pusher,
                                            messageCallback = messageCallback
                                        )
                                    }
                                }

                                AGENT_TYPING -> {
                                    // Missing data becomes an empty string, which the handler's
                                    // Gson parse turns into null and logs as a decode failure.
                                    handleAgentStartedTypingEvent(dataEvents ?: "")
                                }

                                AGENT_STOPPED_TYPING -> {
                                    handleAgentStoppedTypingEvent(dataEvents ?: "")
                                }

                                BOT_TYPING -> {
                                    handleBotStartedTypingEvent(dataEvents ?: "")
                                }

                                BOT_STOPPED_TYPING -> {
                                    handleBotStoppedTypingEvent(dataEvents ?: "")
                                }

                            }
                        } catch (e: Exception) {
                            // Parsing and processing errors are reported and swallowed, so one bad
                            // event does not stop the listener from handling the next.
                            Logger.log(LogLevelEnum.ERROR, tag,  "Error processing Pusher event: ${e.message}")
                            SentryHelper.reportError(e, tags = mapOf("action" to "process_pusher"))
                        }
                    }
                }
                
                // subscribePrivate goes through the channel authorizer set up in initPusher; an
                // authentication failure only logs.
                pusher.subscribePrivate(channelName, listener, *eventNames)
            }
        }
    }


    /**
     * Get OEmbed data for a URL.
     */
    suspend fun getEmbedData(videoUrlStr: String): Result<OEmbedData> = wrapResponseResult {
        requestEmbedData(videoUrlStr)
    }

    /**
     * Unsubscribe from Pusher channel.
     */
    fun unSubscribe(channel: String) {
        // Uses the prefix plus the token read when the coroutine runs. A socket that is not
        // CONNECTED leaves the channel as it is.
        CoroutineScope(dispatcher).launch {
            // Use Mutex to ensure only one subscription operation at a time
            subscriptionMutex.withLock {
                if (!::pusher.isInitialized) {
                    Logger.log(LogLevelEnum.DEBUG, tag,  "Pusher not initialized, cannot unsubscribe")
                    return@withLock
                }
                
                if (pusher.connection.state == ConnectionState.CONNECTED) {
                    pusher.unsubscribe("$channel${session.kindlyToken}")
                }
            }
        }
    }


    /**
     * Handle button click action.
     */
    suspend fun buttonClick(message: MessageChat, button: ButtonChat, newContext: Map<String, String>?): Result<MessageActionResponse> = wrapResponseResult {
        postButtonClick(message, button, newContext)
    }

    /**
     * Submit the contact details (email or phone number) a contact-details button asks for.
     */
    suspend fun submitContactDetails(contactType: String, value: String, buttons: List<ButtonChat>): Result<ContactDetailsResponse> = wrapResponseResult {
        // Each ButtonChat is converted to its SDK form and then to the request's button data;
        // contactType and value are passed as given.
        api.postContactDetails(session.kindlyToken, ContactDetailsAction(contactType, value, buttons.map { it.toButtonSDK().toButtonData() }))
    }

    /**
     * Upload a file to the server.
     */
    suspend fun uploadFile(
        uri: Uri, 
        exchangeId: String,
        onAttachmentCreated: ((String) -> Unit)? = null
    ): Result<MessageChat> = wrapResult {
        try {
            // Caches the file, checks its type and size, uploads it, then builds a local USER
            // MessageChat from the server's attachments. A validation message becomes an
            // exception, and every exception is reported and rethrown to wrapResult.
            Logger.log(LogLevelEnum.DEBUG, "$tag-Upload",  "Starting file upload for URI: $uri")
            val file = fileStore.cacheFileDescriptor(uri)
            
            // Get file size and MIME type for validation
            val mimeType = fileStore.getMime(uri) ?: ""
            val fileSizeKB = fileStore.sizeInKb(File(file))
            
            // Validate file before upload
            validateAttachment(mimeType, fileSizeKB)?.let { error ->
                // Throw an exception with the validation error message
                throw Exception(error)
            }
            
            // Convert file to attachment item
            val attachmentItem = convertToAttachment(fileStore, mimeType, file)
            
            Logger.log(LogLevelEnum.DEBUG, "$tag-Upload",  "Created attachment item: $attachmentItem")

            // Upload file to API
            val listAttachmentResponse = networkCalls.uploadFile(
                uri, 
                exchangeId, 
                AttachmentUploadContext.INPUT_FIELD,
                onAttachmentCreated
            ).await()

            Logger.log(LogLevelEnum.DEBUG, "$tag-Upload",  "Upload completed. Attachment response: $listAttachmentResponse")

            // Determine if it's an image or file
            val mime = fileStore.getMime(uri) ?: ""
            // The image test accepts image anywhere in the type and ignores case; everything else
            // counts as a file.
            val isImage = mime.contains("image", ignoreCase = true)
            val isFile = !isImage

            Logger.log(LogLevelEnum.DEBUG, "$tag-Upload",  "MIME type: $mime, isImage: $isImage, isFile: $isFile")

            // Create image carousel if it's an image
            val imageCarousel = if (isImage) {
                Logger.log(LogLevelEnum.DEBUG, "$tag-Upload",  "Creating imageCarousel for ${listAttachmentResponse.attachments.size} attachments")
                // Attachments with neither url nor storagePath are skipped, so the carousel can be
                // shorter than the attachment list in the response.
                listAttachmentResponse.attachments.mapNotNull { attachment ->
                    Logger.log(LogLevelEnum.DEBUG, "$tag-Upload",  "Processing attachment: id=${attachment.id}, url=${attachment.url}, name=${attachment.name}, storagePath=${attachment.storagePath}")
                    
                    // Build URL from storagePath if url is null
                    val attachmentUrl = attachment.url ?: attachment.storagePath?.let {
                        Config.address("https://bot.chat-service.example/chatbubble/v2/attachment/$it")
                    }
                    
                    if (attachmentUrl != null) {
                    ImageItem(
                        attachment.id,
                            attachmentUrl,
                        null, null,
                        attachment.name,
                        null, null
                    ).also {
                            Logger.log(LogLevelEnum.DEBUG, "$tag-Upload",  "Created ImageItem with URL: $attachmentUrl")
                        }
                    } else {
                        Logger.log(LogLevelEnum.WARNING, "$tag-Upload",  "Skipping attachment - no URL or storagePath available")
                        null
                    }
                }
            } else {
                Logger.log(LogLevelEnum.DEBUG, "$tag-Upload",  "Not an image, imageCarousel will be null")
                null
            }

            // Collect attachments for non-image files
            val attachments = if (isFile) {
                // For a file, the message text is the cached file's name, and the attachments
                // carry the URLs under the same url-or-storagePath rule.
                listAttachmentResponse.attachments.mapNotNull { it.url ?: it.storagePath?.let { path -> Config.address("https://bot.chat-service.example/chatbubble/v2/attachment/$path") } }
            } else {
                emptyList()
            }
            
            // The message id is a random UUID, not a server id. created comes from the first
            // attachment; without one, the current UTC time is formatted with milliseconds and a
            // literal Z suffix.
            Logger.log(LogLevelEnum.DEBUG, "$tag-Upload",  "Final imageCarousel: $imageCarousel")
            Logger.log(LogLevelEnum.DEBUG, "$tag-Upload",  "Final attachments: $attachments")

            // Create and return chat message
            MessageChat(
                fromBot = false,
                sender = "USER",
                id = UUID.randomUUID().toString(),
                message = if (isFile) fileStore.getNameFile(file) else null,
                attachments = attachments,
                imageCarousel = imageCarousel,
                created = listAttachmentResponse.attachments.firstOrNull()?.created ?: SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()),
                isFile = isFile,
                isMine = true,

            ).also {
                Logger.log(LogLevelEnum.DEBUG, "$tag-Upload",  "Created ChatMessage: $it")
                Logger.log(LogLevelEnum.DEBUG, "$tag-Upload",  "ChatMessage imageCarousel: ${it.imageCarousel}")
            }
        } catch (e: Exception) {
            Logger.log(LogLevelEnum.ERROR, "$tag-Upload",  "Error in uploadFile: ${e.message}")
            SentryHelper.reportError(e, tags = mapOf("action" to "upload_file"))
            throw e
        }
    }

    /**
     * Download a file from the server.
     */
    suspend fun downloadFile(url: String): Result<String> = wrapResult {
        // The response stream goes to fileStore.downloadFile together with the url, and its String
        // result becomes the Result value.
        val data = api.downloadFile(url, session.kindlyToken)
        fileStore.downloadFile(url, data.byteStream())
    }

    /**
     * Get settings from the server.
     */
    fun getSettings(): Promise<SettingsResponse> {
        // session.isStarted is set before the fetch starts. The response goes to
        // SettingsLoadedHandler, which gets this manager and the resolver; errors go to
        // SettingsFailureHandler with the rejecter.
        return Promise<SettingsResponse> { _resolve, _reject ->
            session.isStarted = true
            networkCalls.fetchSettings(config.botKey)
                .then(SettingsLoadedHandler(this, _resolve))
                .catch_(SettingsFailureHandler(_reject))

        }
    }


    /**
     * Store Firebase token for push notifications.
     */
    var notificationToken: String?
        get() = session.firebaseToken
        set(token) { session.firebaseToken = token }

    /**
     * Handle incoming Firebase Cloud Messaging (FCM) notification.
     * Decrypts Kindly-specific notifications.
     * 
     * @param remoteMessage The incoming FCM message
     */
    fun handleNotification(remoteMessage: RemoteMessage) {
        // Only become active if this message is from KINDLY
        if (!session.isChatDisplayed) {
            // session.isChatDisplayed gates the whole method, so nothing happens while the chat is
            // on screen.
            if (isKindlyNotification(remoteMessage)) {
                try {
                    // The data map goes through JSON and back so Gson can fill NotificationPayload
                    // from the string entries.
                    val json = Gson().toJson(remoteMessage.data)
                    val notificationPayload = Gson().fromJson(json, NotificationPayload::class.java)
                    
                    // Each guard returns without a log: no source, an empty stored key or IV, a
                    // missing title or a missing body.
                    if (notificationPayload.notificationSource == null) return
                        if (store.encryptionKey.isEmpty()) return
                        if (store.encryptionIV.isEmpty()) return
                        
                        val encryptionKey = store.encryptionKey
                        val encryptionIV = store.encryptionIV

                        val messageId = notificationPayload.messageId
                        if (messageId != null) {
                            // The message id is decrypted only for logging and plays no further
                            // part.
                            Utils.decrypt(messageId, encryptionKey, encryptionIV)
                                .then { decryptedMessageId ->
                                    Logger.log(tag, "Decrypted message: $decryptedMessageId")
                                }
                        }
                        
                        val title = notificationPayload.title
                        if (title == null) return
                        Logger.log(tag, "Title: $title")
                        
                        val body = notificationPayload.body
                        if (body == null) return
                        Logger.log(tag, "Body: $body")
                        
                        // Title and body are decrypted in turn: the body's decryption starts only
                        // after the title resolves, and NotificationBodyHandler receives this
                        // manager and the decrypted title.
                        Utils.decrypt(title, encryptionKey, encryptionIV)
                            .then { decryptedTitle ->
                                Logger.log(tag, "Decrypted title: $decryptedTitle")
                                Utils.decrypt(body, encryptionKey, encryptionIV)
                                    .then(NotificationBodyHandler(this, decryptedTitle))
                            }
                        
                } catch (e: Exception) {
                    SentryHelper.reportError(e, tags = mapOf("action" to "handle_notification"))
                }
            }
        }
    }

    /**
     * Check if the remote message is from Kindly.
     * 
     * @param remoteMessage The FCM message to check
     * @return true if the message is from Kindly, false otherwise
     */
    fun isKindlyNotification(remoteMessage: RemoteMessage): Boolean {
        // Empty data returns false at once. Otherwise the notification_source entry must equal the
        // literal exactly, case included.
        if (remoteMessage.data.isEmpty()) return false
        
        val data = remoteMessage.data
        return data["notification_source"] == "KINDLY"
    }


    /**
     * Delete chat logs.
     * Business logic for deleting chat history from the server.
     * 
     * @return Response containing success message
     * 
     * Example usage:
     * ```
     * coroutineScope.launch {
     *     try {
     *         val response = chatManager.deleteChatLogs()
     *         if (response.isSuccessful) {
     *             // Success
     *         }
     *     } catch (e: Exception) {
     *         // Handle error
     *     }
     * }
     * ```
     */
    suspend fun deleteChatLogs(): Response<DeleteChatLogsResponse> {
        // Returns the raw Response; messages held in session are not cleared here.
        return api.deleteChatLogs(session.kindlyToken)
    }

    /**
     * Leave handover queue.
     * Business logic for ending handover queue session.
     * 
     * @return Promise that completes when queue leave is successful
     * 
     * Example usage:
     * ```
     * chatManager.leaveHandoverQueue()
     *     .then { 
     *         // Queue left successfully
     *     }
     *     .catch_ { error ->
     *         // Handle error
     *     }
     * ```
     */
    fun leaveHandoverQueue(): Promise<Unit> {
        // Makes the same endHandover network call as endHandover below. It resolves with Unit on
        // success and passes the error on otherwise.
        return Promise<Unit> { resolve, reject ->
            networkCalls.endHandover()
                .then { resolve(Unit) }
                .catch_ { error -> reject(error) }
        }
    }

    /**
     * End handover session.
     * Business logic for ending handover queue session.
     * 
     * @return Promise that completes when handover is successfully ended
     * 
     * Example usage:
     * ```
     * chatManager.endHandover()
     *     .then { 
     *         // Handover ended successfully
     *     }
     *     .catch_ { error ->
     *         // Handle error
     *     }
     * ```
     */
    fun endHandover(): Promise<Unit> {
        // Session handover state is not changed here; it follows from the takeover data that
        // arrives afterwards.
        return Promise<Unit> { resolve, reject ->
            networkCalls.endHandover()
                .then { resolve(Unit) }
                .catch_ { error -> reject(error) }
        }
    }

    /**
     * Requests the conversation export in the given Format, sent as the enum constant's name. The
     * body is returned unread, and the caller must consume and close it.
     */
    suspend fun downloadChat(type: Format): ResponseBody {
        return api.downloadConversation(session.kindlyToken, type.name)
    }


    /**
     * Attempts to reconnect the socket if needed.
     * This centralizes all reconnection logic and prevents multiple reconnection attempts.
     * Uses a mutex to ensure only one reconnection attempt at a time.
     */
    fun reconnectIfNeeded() {
        // The checks run in order under reconnectionMutex. Skip if auto-reconnect is off or a
        // connect is in progress. If a client exists and is DISCONNECTED, rebuild it during
        // handover or reconnect it otherwise. If no client exists but the session is CONNECTED,
        // build and connect one. During handover with a live socket, fetch the latest messages.
        CoroutineScope(dispatcher).launch {
            // Use mutex to ensure only one reconnection attempt at a time
            reconnectionMutex.withLock {
                Logger.log(LogLevelEnum.INFO, tag, "Attempting to reconnect socket if needed...")
                
                // Check if auto-reconnect is disabled or a connection is already in progress
                if (!enableAutoReconnect.get()) {
                    Logger.log(LogLevelEnum.INFO, tag, "Auto-reconnect is disabled, skipping reconnection attempt")
                    // return@launch leaves the locked block through withLock's finally, so the
                    // lock is released.
                    return@launch
                }
                
                if (isConnectingInProgress.get()) {
                    Logger.log(LogLevelEnum.INFO, tag, "Connection already in progress, will retry later if needed")
                    return@launch
                }
                
                // Handover counts as active while REQUESTED or STARTED; both the full rebuild and
                // the catch-up fetch below depend on it.
                val isInHandover = session.handoverState.value.state == HandoverState.STARTED ||
                        session.handoverState.value.state == HandoverState.REQUESTED

                // First check if we have a socket but it's disconnected
                if (::pusher.isInitialized) {
                    if (pusher.connection.state == ConnectionState.DISCONNECTED) {
                        Logger.log(LogLevelEnum.INFO, tag, "Socket exists but is disconnected. Reconnecting...")
                        
                        // In handover state a full reconnection is performed
                        if (isInHandover) {
                            Logger.log(LogLevelEnum.INFO, tag, "In handover state, performing full reconnection...")
                            
                            // Disconnect first to clean up the existing connection
                            pusher.disconnect()
                            
                            CoroutineScope(dispatcher).launch {
                                initPusher(session.kindlyToken)
                                activeMessageCallback?.let { callback ->
                                    connectAndSubscribeToPusher(callback)
                                }
                            }
                            
                        } else {
                            Logger.log(LogLevelEnum.INFO, tag, "Performing normal reconnection...")
                            
                            // Connect to pusher
                            connectToPusher()
                            
                            // Listener that fetches messages and re-subscribes when connected
                            val connectionListener = object : ConnectionEventListener {
                                // This listener unbinds itself on the first CONNECTED, then
                                // fetches missed messages and subscribes again with the stored
                                // callback; subscribe skips when the channel is already there.
                                override fun onConnectionStateChange(change: ConnectionStateChange) {
                                    Logger.log(LogLevelEnum.INFO, tag, "Connection state changed: ${change.currentState}")
                                    if (change.currentState == ConnectionState.CONNECTED) {
                                        updatePusherState(ConnectionState.CONNECTED)
                                        pusher.connection.unbind(ConnectionState.CONNECTED, this)
                                        Logger.log(LogLevelEnum.INFO, tag, "Connection established, starting message fetch")
                                        
                                        // Fetch messages to ensure we don't miss anything
                                        fetchAndAddLatestMessages()
                                        
                                        activeMessageCallback?.let { callback ->
                                            subscribe(CHANNEL_BUBBLE, arrayOf(
                                                MESSAGE, TAKEOVER, AGENT_TYPING, AGENT_STOPPED_TYPING, 
                                                BOT_TYPING, BOT_STOPPED_TYPING, ATTACHMENTS_UPDATED
                                            ), callback)
                                        }
                                    }
                                }

                                override fun onError(message: String?, code: String?, e: Exception?) {
                                    Logger.log(LogLevelEnum.ERROR, tag, "Pusher connection error: $message")
                                    SentryHelper.reportError(
                                        throwable = e ?: Exception(message ?: "Unknown socket error"),
                                        tags = mapOf("action" to "auto_reconnect"),
                                        extras = mapOf("code" to (code ?: "unknown"))
                                    )
                                }
                            }
                            
                            // Bind the listener
                            pusher.connection.bind(ConnectionState.CONNECTED, connectionListener)
                        }
                        return@launch
                    }
                    // A client in any state other than DISCONNECTED, including CONNECTING or
                    // RECONNECTING, is left as it is; only the handover check below can still act.
                    Logger.log(LogLevelEnum.DEBUG, tag, "Socket is already connected")
                }

                // If pusher is not initialized but the session thinks it's connected,
                // set up a new socket connection
                if (!::pusher.isInitialized && session.connectionState.value == KindlyConnectionState.CONNECTED) {
                    Logger.log(LogLevelEnum.INFO, tag, "Session is connected but socket doesn't exist. Setting up new socket...")
                    
                    // Get the token from the session
                    val token = session.kindlyToken
                    // This path connects the socket but does not subscribe to the channel. The
                    // persistent listener added by initPusher runs a latest fetch once it
                    // connects.
                    if (token.isNotEmpty()) {
                        Logger.log(LogLevelEnum.INFO, tag, "Setting up new socket with token...")
                        // Force initialize a new Pusher socket
                        initPusher(token)
                        
                        // Connect immediately
                        connectToPusher()
                    } else {
                        Logger.log(LogLevelEnum.WARNING, tag, "No token available for socket reconnection.")
                    }
                    return@launch
                }

                // In handover with a connected socket, fetch messages to ensure nothing was missed
                if (isInHandover && ::pusher.isInitialized && pusher.connection.state == ConnectionState.CONNECTED) {
                    Logger.log(LogLevelEnum.INFO, tag, "Socket is connected, but we're in handover. Fetching messages to ensure nothing was missed...")
                    
                    fetchAndAddLatestMessages()
                }
                Logger.log(LogLevelEnum.DEBUG, tag, "Connection state appears healthy or no reconnection needed")
            }
        }
    }
    
    /**
     * Force a reconnection by completely resetting the connection.
     * This should only be used when standard reconnection doesn't work.
     */
    fun forceReconnection() {
        SentryHelper.addBreadcrumb("lifecycle", "forceReconnection called", null)
        
        // Clears both flags, disconnects any client, waits one second, then asks reconnectIfNeeded
        // to rebuild. Because that call launches a new coroutine needing the same lock, it runs
        // after this one releases it.
        CoroutineScope(dispatcher).launch {
            reconnectionMutex.withLock {
                Logger.log(LogLevelEnum.INFO, tag, "Forcing connection reset and reconnection...")
                
                // Reset connection flags
                enableAutoReconnect.set(true)
                isConnectingInProgress.set(false)
                
                // Disconnect if we have a socket
                if (::pusher.isInitialized) {
                    try {
                        // Disconnect errors are only logged, so the wait and reconnect still
                        // follow.
                        pusher.disconnect()
                    } catch (e: Exception) {
                        Logger.log(LogLevelEnum.WARNING, tag, "Error during force disconnect: ${e.message}")
                    }
                }
                
                // Wait a bit before reconnecting (non-blocking)
                delay(1000)
                
                reconnectIfNeeded()
            }
        }
    }
    
    /**
     * Checks if the connection is in a stuck state and recovers if possible.
     * This is useful when the app returns to foreground but the connection state seems incorrect.
     */
    fun checkAndRecoverStuckConnection(): Boolean {
        // Returns true when a repair was started. The two socket cases return at once, without the
        // delayed fetch; when only flags were reset, the latest messages are fetched 2 seconds
        // later.
        Logger.log(LogLevelEnum.INFO, tag, "Checking for stuck connection states...")
        SentryHelper.addBreadcrumb("lifecycle", "checkAndRecoverStuckConnection called", null)
        
        var needsRecovery = false
        
        // Check if we're stuck in connecting state
        if (isConnectingInProgress.get()) {
            Logger.log(LogLevelEnum.WARNING, tag, "Connection appears stuck in 'connecting' state. Resetting...")
            isConnectingInProgress.set(false)
            needsRecovery = true
        }
        
        // Check if auto-reconnect is disabled but we should be connected
        if (!enableAutoReconnect.get() && session.connectionState.value == KindlyConnectionState.CONNECTED) {
            Logger.log(LogLevelEnum.WARNING, tag, "Auto-reconnect is disabled but session is connected. Re-enabling...")
            enableAutoReconnect.set(true)
            needsRecovery = true
        }
        
        // Check if we have a socket but it's in an unexpected state
        if (session.connectionState.value == KindlyConnectionState.CONNECTED) {
            if (!::pusher.isInitialized) {
                Logger.log(LogLevelEnum.WARNING, tag, "Session connected but Pusher not initialized. Forcing reconnection...")
                forceReconnection()
                return true
            } else if (pusher.connection.state == ConnectionState.DISCONNECTED) {
                Logger.log(LogLevelEnum.WARNING, tag, "Session connected but Pusher disconnected. Attempting reconnection...")
                reconnectIfNeeded()
                return true
            }
        }
        
        if (needsRecovery) {
            Logger.log(LogLevelEnum.INFO, tag, "Recovery attempted. Fetching latest messages...")
            // Always try to fetch latest messages after recovery
            CoroutineScope(dispatcher).launch {
                delay(2000) // Give connection time to stabilize
                fetchAndAddLatestMessages()
            }
        } else {
            Logger.log(LogLevelEnum.INFO, tag, "Connection states appear healthy.")
        }
        
        return needsRecovery
    }
    
    /**
     * Cleanup method for app shutdown.
     * Disables auto-reconnect capability.
     */
    fun cleanup() {
        // Leaves auto-reconnect off, so reconnectIfNeeded does nothing until
        // reenableAutoReconnect, connectAndSubscribeToPusher, forceReconnection, a finished
        // disconnect, or checkAndRecoverStuckConnection with a CONNECTED session turns it back on.
        // Session state and messages are kept.
        Logger.log(LogLevelEnum.INFO, tag, "🧹 Starting ChatManager cleanup for app shutdown")
        
        // Disable auto-reconnect
        enableAutoReconnect.set(false)
        
        // Clear connecting flag
        isConnectingInProgress.set(false)
        
        // Disconnect Pusher if connected
        try {
            if (::pusher.isInitialized) {
                Logger.log(LogLevelEnum.DEBUG, tag, "Disconnecting Pusher")
                pusher.disconnect()
            }
        } catch (e: Exception) {
            Logger.log(LogLevelEnum.ERROR, tag, "Error disconnecting Pusher: ${e.message}")
        }
        
        Logger.log(LogLevelEnum.INFO, tag, "✅ ChatManager cleanup completed")
    }

    
    /**
     * Re-enable auto-reconnect capability.
     * This should be called when the app comes back to foreground after backgrounding.
     */
    fun reenableAutoReconnect() {
        // Also clears the connecting flag, so the next reconnectIfNeeded is not blocked by a flag
        // left over from a connect that started before.
        Logger.log(LogLevelEnum.INFO, tag, "🔄 Re-enabling auto-reconnect after backgrounding")
        enableAutoReconnect.set(true)
        isConnectingInProgress.set(false)
    }
    
    /**
     * The event names bound in subscribe and the channel prefix joined with the session token;
     * they must match the names the server publishes.
     */
    companion object {
        const val ATTACHMENT = "attachment/"
        private const val AUTH_END_POINT = "auth/pusher"
        private const val BOT_TOKEN = "kindly-chatbubble-token"
        private const val MESSAGE = "message"
        private const val ATTACHMENTS_UPDATED = "message-attachments-updated"
        private const val AGENT_TYPING = "agent_started_typing"
        private const val AGENT_STOPPED_TYPING = "agent_stopped_typing"
        private const val BOT_TYPING = "bot_started_typing"
        private const val BOT_STOPPED_TYPING = "bot_stopped_typing"
        private const val TAKEOVER = "takeover"
        /**
         * The private- prefix makes Pusher authorize the channel through the HttpChannelAuthorizer
         * configured in initPusher.
         */
        private const val CHANNEL_BUBBLE = "private-chatbubble-"
    }



}
