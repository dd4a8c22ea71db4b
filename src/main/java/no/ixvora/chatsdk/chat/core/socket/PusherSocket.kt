/*
 * Wraps one SocketService connection to a Pusher endpoint, publishes connection state through
 * StateFlows, and routes each incoming text frame to the callback registered for its channel name.
 * connect() must run first, because the socket id from the connection-established event is needed
 * for channel authorization. subscribeAsJson posts that id and the channel name to pusherAuth,
 * stores the callback, and emits a subscribe message carrying the returned auth. disconnect()
 * clears the socket id and every stored callback, so channels must be subscribed again after
 * reconnecting.
 */
package no.ixvora.chatsdk.chat.core.socket

import androidx.compose.runtime.internal.StabilityInferred
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.core.config.Config
import no.ixvora.chatsdk.chat.sdk.data.api.NetworkCalls
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.PusherAuthRequestDTO
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.PusherSubscriptionSucceededDTO
import org.json.JSONException
import org.json.JSONObject

@StabilityInferred(parameters = 0)
class PusherSocket(
    private val pusherKey: String,
    private val cluster: String,
    private val networkCalls: NetworkCalls
) {
    private var socket: SocketService? = null
    private val _isConnected = MutableStateFlow(false)
    /**
     * Set only by the connection-established listener and cleared by disconnect(); while it is
     * null, subscribeAsJson returns without doing anything.
     */
    private var socketId: String? = null
    private var activityTimeout: Double? = null
    /**
     * disconnect() does not reset this, so it keeps the last handshake payload after the
     * connection drops.
     */
    private val _connectionEstablished = MutableStateFlow<PusherConnectionEstablishedDTO?>(null)

    /**
     * Keyed by channel name with one callback per channel, so subscribing to the same channel
     * again replaces the earlier callback.
     */
    private val channelCallbacks = ConcurrentHashMap<String, (PusherEventAny) -> Unit>()

    private val gson = Gson()

    init {
        // The socket is built eagerly here, but nothing connects until connect() is called.
        socket = SocketService(
            urlString = Config.address("https://ws-$cluster.pusher.com/app/$pusherKey?protocol=7"),
            extraHeaders = mapOf(
                "Host" to "ws-$cluster.pusher.com",
                "Connection" to "Upgrade",
                "Sec-WebSocket-Version" to "13",
                "Sec-WebSocket-Key" to pusherKey
            )
        )
    }

    private fun initializeRequiredListeners() {
        socket?.let { socketService ->
            socketService.listen(PusherSocketEventNames.pusherConnectionEstablished) { data ->
                Logger.log(tag, "Connection established: $data")
                // The event payload is re-serialized to a string and parsed with Gson, and its
                // socket id and activity timeout are copied into fields before isConnected flips
                // to true.
                val dto = gson.fromJson(data.toString(), PusherConnectionEstablishedDTO::class.java)
                socketId = dto.socketId
                activityTimeout = dto.activityTimeout
                _isConnected.value = true
                _connectionEstablished.value = dto
            }

            // Assigning onText replaces any earlier handler, so repeated connect() calls do not
            // stack text handlers.
            socketService.onText = {
                Logger.log(tag, "Received text: $it")
                handleDataResponse(it)
            }

            // A disconnect reported by the socket runs the full disconnect(), which also drops
            // every channel callback.
            socketService.onDisconnect = { _, _ ->
                _isConnected.value = false
                disconnect()
            }
        }
    }

    val isConnected: StateFlow<Boolean>
        get() = _isConnected

    val connectionEstablished: StateFlow<PusherConnectionEstablishedDTO?>
        get() = _connectionEstablished

    fun connect() {
        SentryHelper.addBreadcrumb("socket", "Pusher connect called", null)
        socket?.connect()
        initializeRequiredListeners()
    }

    fun disconnect() {
        SentryHelper.addBreadcrumb("socket", "Pusher disconnect called", null)
        socket?.disconnect()
        _isConnected.value = false
        socketId = null
        activityTimeout = null
        channelCallbacks.clear()
    }

    /**
     * Clean up all resources when the PusherSocket is no longer needed.
     * Call this when the socket is being discarded.
     */
    fun cleanup() {
        Logger.log(tag, "Cleaning up PusherSocket resources")
        disconnect()
        socket?.cleanup()
    }

    private fun handleDataResponse(text: String) {
        try {
            val jsonObject = JSONObject(text)

            // optString turns a missing field into an empty string, so frames without a channel,
            // such as connection events, match no callback and are dropped.
            val eventName = jsonObject.optString("event")
            val channelName = jsonObject.optString("channel")
            val data = jsonObject.optString("data")

            // Data that isn't valid JSON is wrapped as a JSON string
            val dataElement = try {
                Json.parseToJsonElement(data)
            } catch (e: Exception) {
                JsonPrimitive(data)
            }


            channelCallbacks[channelName]?.invoke(
                PusherEventAny(
                    event = eventName,
                    data = dataElement,
                    channel = channelName
                )
            )

        } catch (e: JSONException) {
            // Only JSONException from the outer parse is caught here; an exception thrown inside a
            // channel callback propagates to onText.
            Logger.log(tag, "Error parsing JSON: $e")
        }
    }

    private fun <T> subscribe(
        toChannel: String,
        type: Class<T>,
        callback: (GenericPusherEvent<T>) -> Unit
    ) {
        subscribeAsJson(toChannel) { data ->
            val eventName = data.event
            val channelName = data.channel
            // The JSON element is turned back into text and parsed into type, so a JsonPrimitive
            // string arrives as a quoted JSON string.
            val genericDataObject = gson.fromJson(data.data.toString(), type)

            callback(
                GenericPusherEvent(
                    event = eventName,
                    data = genericDataObject,
                    channel = channelName
                )
            )
        }
    }

    internal fun subscribeAsJson(
        channel: String,
        callback: (PusherEventAny) -> Unit,
    ) {
        if (socketId == null) {
            Logger.log(tag, "Socket ID is null. Cannot subscribe.")
            return
        }

        networkCalls.pusherAuth(
            PusherAuthRequestDTO(
                socketId = socketId!!,
                channelName = channel
            )
        )
            .then { auth ->
                // The callback is stored before subscribing, because a confirmation for another
                // channel can use up the one-shot listener below.
                channelCallbacks[channel] = callback
                // This one-shot listener only logs and records a breadcrumb for whichever
                // subscription confirmation arrives first.
                socket?.listenOnceWithEventNameType<PusherSubscriptionSucceededDTO>(PusherSocketEventNames.pusherSubscriptionSucceeded) { dto ->
                    Logger.log(tag, "Subscription succeeded: $dto")
                    SentryHelper.addBreadcrumb(
                        "socket",
                        "Pusher subscription succeeded",
                        null,
                        mapOf("channel" to dto.channel)
                    )
                }
                // The auth value from pusherAuth is sent unchanged together with the channel name.
                val payload = mapOf(
                    "auth" to auth,
                    "channel" to channel
                )
                socket?.emit(PusherSocketEmitEventNames.pusherSubscribe.rawValue, payload)
            }
            .catch_ {
                // On failure no callback is stored, because the store only happens in the success
                // branch.
                Logger.log(tag, "Error subscribing to channel: $it")
                SentryHelper.reportError(
                    it,
                    tags = mapOf(
                        "action" to "pusher_subscribe_failed",
                        "channel" to channel
                    )
                )
            }

    }

    fun unsubscribeFromChannel(channel: String) {
        // The callback is removed whether or not the socket exists, so later frames for this
        // channel are ignored.
        socket?.emit(PusherSocketEmitEventNames.pusherUnsubscribe, mapOf("channel" to channel))
        channelCallbacks.remove(channel)
    }

    fun unsubscribeFromAllChannels() {
        // The keys are copied because unsubscribeFromChannel removes entries from the map while
        // the loop runs.
        val channelsCopy = channelCallbacks.keys.toList()
        for (channel in channelsCopy) {
            unsubscribeFromChannel(channel)
        }
    }


    private val tag = LoggerEnum(PusherSocket::class.java.simpleName)
}
