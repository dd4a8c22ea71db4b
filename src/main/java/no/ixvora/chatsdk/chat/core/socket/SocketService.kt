/*
 * Wraps an OkHttp WebSocket so callers can send JSON messages and receive them by event name.
 * connect() opens one socket with a single shared listener, and onOpen marks the service
 * connected. Each incoming text frame is parsed as {event, dataType, data} and handed to the
 * callback registered under that event name in eventCallbacks, then passed to the public onText
 * hook. emit() wraps a payload in the same envelope and sends it as a UTF-8 binary frame, but only
 * while connected. Failures are counted for logging and metrics but never trigger a reconnect, so
 * callers must call connect() again themselves.
 */
package no.ixvora.chatsdk.chat.core.socket

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLException

import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.core.Utils
import no.ixvora.chatsdk.chat.core.metrics.MetricKeys
import no.ixvora.chatsdk.chat.core.metrics.MetricsService

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SocketService(
    private val urlString: String,
    private val extraHeaders: Map<String, String>? = null
) {
    private val tag = LoggerEnum(SocketService::class.java.simpleName)
    /**
     * Non-null from connect() until disconnect(), close or failure, so connect() also treats it as
     * the "connecting" state; volatile because listener callbacks run on OkHttp's threads.
     */
    @Volatile
    private var webSocket: WebSocket? = null
    /**
     * Holds one handler per event name, so a later listen for the same name replaces the earlier
     * one; it is PublishedApi because the inline typed listeners write to it directly.
     */
    @PublishedApi
    internal val eventCallbacks = ConcurrentHashMap<String, (data: Any?) -> Unit>()
    /**
     * True only between onOpen and the next close, failure or disconnect(); emit() checks it
     * before sending.
     */
    @Volatile
    var isConnected = false
        private set
    /**
     * These hooks run on the listener thread after the service's own handling of each event.
     */
    var onConnect: ((String) -> Unit)? = null
    var onDisconnect: ((String, Int) -> Unit)? = null
    var onText: ((String) -> Unit)? = null
    var onBinary: ((ByteArray) -> Unit)? = null
    var onError: ((Throwable) -> Unit)? = null

    // OkHttp client with fixed timeouts and a keep-alive ping interval
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS) // Keep-alive ping
        .build()
    /**
     * Counts failures since the last successful open; onOpen resets it, and it only drives logging
     * and the reconnect metric.
     */
    private var reconnectAttempts = 0
    private val maxReconnectAttempts = 5

    /**
     * A single listener instance serves every socket this service opens, so each callback checks
     * socket identity before clearing the field.
     */
    private val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Logger.log(tag, "WebSocket connection opened successfully: ${response.message}")

            // Add success breadcrumb
            SentryHelper.addBreadcrumb(
                "socket",
                "WebSocket connected",
                null,
                mapOf("message" to response.message)
            )

            // State is set before onConnect runs so the callback can call emit() immediately and
            // pass its isConnected check.
            isConnected = true
            reconnectAttempts = 0 // Reset on successful connection
            onConnect?.invoke(response.message)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            Logger.log(tag, "onMessage: $text")
            // Event callbacks run first, and synchronously, before the metric and the onText hook.
            handleTextMessage(text)
            MetricsService.sendEvent(
                metric = MetricKeys.SOCKET_MESSAGE,
                labels = mapOf("message_type" to "text")
            )
            onText?.invoke(text)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            Logger.log(tag, "onMessage: $bytes")
            // handleBinaryMessage dispatches nothing, so binary frames reach callers only through
            // onBinary.
            handleBinaryMessage(bytes.toByteArray())
            MetricsService.sendEvent(
                metric = MetricKeys.SOCKET_MESSAGE,
                labels = mapOf("message_type" to "binary")
            )
            onBinary?.invoke(bytes.toByteArray())
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Logger.log(tag, "onClosed: $reason")

            // Add disconnection breadcrumb
            SentryHelper.addBreadcrumb(
                "socket",
                "WebSocket closed",
                null,
                mapOf(
                    "reason" to reason,
                    "code" to code.toString()
                )
            )

            isConnected = false
            // The identity check keeps a late close from an older socket from clearing a newer
            // socket opened by a later connect().
            if (this@SocketService.webSocket === webSocket) this@SocketService.webSocket = null
            onDisconnect?.invoke(reason, code)
            // Closing does not trigger a reconnect
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            val errorMessage = when (t) {
                is UnknownHostException -> "Network unreachable or DNS resolution failed: ${t.message}"
                is ConnectException -> "Connection failed to WebSocket server: ${t.message}"
                is SocketTimeoutException -> "WebSocket connection timed out: ${t.message}"
                is SSLException -> "SSL/TLS connection error: ${t.message}"
                else -> "WebSocket failure: ${t.message}"
            }

            Logger.log(tag, "WebSocket connection failed: $errorMessage")
            Logger.log(tag, "Response code: ${response?.code}, message: ${response?.message}")

            // Report to Sentry with context
            SentryHelper.addBreadcrumb(
                "socket",
                "WebSocket failure",
                null,
                mapOf("error" to errorMessage)
            )
            SentryHelper.reportError(
                throwable = t,
                extras = mapOf(
                    "action" to "socket_failure",
                    "error_type" to t.javaClass.simpleName
                )
            )

            isConnected = false
            // Same identity guard as in onClosed; clearing the field is what lets a later
            // connect() proceed.
            if (this@SocketService.webSocket === webSocket) this@SocketService.webSocket = null
            // Example: on the sixth failure without an open in between, the counter is 6, which
            // exceeds 5, so no SOCKET_RECONNECT metric is sent and the "Maximum" message is
            // logged.
            reconnectAttempts++

            // Track reconnection attempt
            if (reconnectAttempts <= maxReconnectAttempts) {
                MetricsService.sendEvent(
                    metric = MetricKeys.SOCKET_RECONNECT,
                    labels = mapOf(
                        "attempt_number" to reconnectAttempts.toString(),
                        "error_type" to t.javaClass.simpleName
                    )
                )
            }

            // Track failure but DO NOT RECONNECT automatically
            if (reconnectAttempts <= maxReconnectAttempts) {
                Logger.log(
                    tag,
                    "Connection failure count: $reconnectAttempts/$maxReconnectAttempts"
                )
            } else {
                Logger.log(
                    tag,
                    "Maximum reconnection attempts reached: $maxReconnectAttempts"
                )
            }

            // Notify callbacks about the failure
            onError?.invoke(t)
        }
    }

    /**
     * A frame whose dataType is "base64" and whose data is a string gets its data decoded to a
     * ByteArray before dispatch; any other data is passed as the org.json value. A missing "event"
     * field yields the empty name. Text that is not a JSON object lands in the JSONException
     * branch, and nothing is dispatched.
     */
    private fun handleTextMessage(text: String) {
        try {
            val json = JSONObject(text)
            val event = json.optString("event")
            val dataType = json.optString("dataType")
            var data: Any? = json.opt("data")
            if (dataType == "base64" && data is String) {
                val decoded =
                    android.util.Base64.decode(data, android.util.Base64.NO_WRAP)
                data = decoded
            }
            // An exception thrown by a callback is not caught here and propagates into the
            // listener's onMessage.
            eventCallbacks[event]?.invoke(data)
        } catch (e: JSONException) {
            val errorMessage = "Failed to parse WebSocket text message: ${e.message}"

            // Report JSON parsing error to Sentry with the malformed text for debugging
            SentryHelper.captureMessage(
                errorMessage,
                null,
                mapOf(
                    "action" to "handle_text_message",
                    "error_type" to "json_exception"
                ),
                mapOf(
                    "raw_text" to if (text.length > 100) text.take(100) + "..." else text
                )
            )
        }
    }

    private fun handleBinaryMessage(bytes: ByteArray) {
        // Binary messages are not dispatched to event callbacks
    }

    fun connect() {
        // Because the check also looks at webSocket, a second call while the handshake is still
        // pending is ignored.
        if (isConnected || webSocket != null) {
            Logger.log(tag, "Already connected or connecting, skipping connect attempt")
            return
        }

        Logger.log(tag, "Connecting to WebSocket: $urlString")

        val requestBuilder = Request.Builder().url(urlString)
        extraHeaders?.forEach { (key, value) ->
            requestBuilder.addHeader(key, value)
        }
        val request = requestBuilder.build()
        // newWebSocket returns before the handshake finishes, so isConnected stays false and
        // emit() drops messages until onOpen runs.
        webSocket = client.newWebSocket(request, socketListener)
    }

    fun disconnect() {
        // Code 1000 starts a normal close; the field is cleared at once, so the later onClosed
        // fails its identity check but still invokes onDisconnect.
        webSocket?.close(1000, "Disconnect")
        webSocket = null
        isConnected = false
    }

    /**
     * Clean up resources including OkHttp dispatcher and connection pool.
     * This should be called when the SocketService is no longer needed.
     */
    fun cleanup() {
        // The client belongs to this instance, so shutting down its dispatcher and evicting its
        // pool affects only this service.
        Logger.log(tag, "Cleaning up SocketService resources")

        // Disconnect WebSocket first
        disconnect()

        // Clean up OkHttp resources
        try {
            // Shutdown dispatcher and evict all connections
            client.dispatcher.executorService.shutdown()
            client.connectionPool.evictAll()
            Logger.log(tag, "OkHttp dispatcher and connection pool cleaned up successfully")
        } catch (e: Exception) {
            Logger.log(tag, "Error cleaning up OkHttp resources: ${e.message}")
        }
    }

    fun emit(event: SocketEmitEventName, data: Any, completion: (() -> Unit)? = null) {
        emit(event.rawValue, data, completion)
    }

    /**
     * When not connected this does nothing, and completion is not called. The envelope is
     * {"event": name, "data": payload}, with "event" omitted when null. completion runs once the
     * frame is handed to OkHttp's send, not when the server receives it.
     */
    fun emit(event: String? = null, data: Any, completion: (() -> Unit)? = null) {
        if (isConnected && webSocket != null) {
            val jsonMessage = JSONObject()
            event?.let {
                jsonMessage.put("event", it)
            }

            when (data) {
                is String -> {
                    jsonMessage.put("data", data)
                }

                is JSONObject -> {
                    jsonMessage.put("data", data)
                }

                is JSONArray -> {
                    jsonMessage.put("data", data)
                }

                is Map<*, *> -> {
                    // The cast is unchecked; JSONObject stringifies each key when building the
                    // object.
                    val jsonObject = JSONObject(data as Map<String, Any>)
                    jsonMessage.put("data", jsonObject)
                }

                is List<*> -> {
                    val jsonArray = JSONArray(data)
                    jsonMessage.put("data", jsonArray)
                }

                else -> {
                    Logger.log(tag, "Unsupported data type: ${data.javaClass}")
                    // Other types such as a bare Int are only logged; nothing is sent and
                    // completion is skipped.
                    return
                }
            }

            Logger.log(tag, "emit: $jsonMessage")
            val binary = jsonMessage.toString().toByteArray(Charsets.UTF_8)
            webSocket?.send(ByteString.of(*binary))
            completion?.invoke()
        }
    }

    // Listen for a specific event
    fun listen(event: String, callback: (data: Any?) -> Unit) {
        // Replaces any handler already registered for this name.
        eventCallbacks[event] = callback
    }

    fun listen(event: SocketListenEventName, callback: (data: Any?) -> Unit) {
        listen(event.rawValue, callback)
    }

    /**
     * The raw data is turned into its string form and parsed into T by Utils.parseJson; null data
     * or a null parse result means the callback is not called.
     */
    inline fun <reified T> listenWithType(event: String, crossinline callback: (T) -> Unit) {
        eventCallbacks[event] = { rawData ->
            rawData?.let {
                val dataString = when (it) {
                    is JSONObject, is JSONArray -> it.toString()
                    else -> it.toString()
                }
                val converted = Utils.parseJson<T>(dataString)
                converted?.let { value -> callback(value) }
            }
        }
    }

    /**
     * Same as listenWithType, keyed by the wrapper's rawValue.
     */
    inline fun <reified T> listenWithEventNameType(
        event: SocketListenEventName,
        crossinline callback: (T) -> Unit
    ) {
        val eventIv = event.rawValue
        eventCallbacks[eventIv] = { rawData ->
            rawData?.let {
                val dataString = when (it) {
                    is JSONObject, is JSONArray -> it.toString()
                    else -> it.toString()
                }
                val converted = Utils.parseJson<T>(dataString)
                converted?.let { value -> callback(value) }
            }
        }
    }

    fun listenOnce(event: String, callback: (data: Any?) -> Unit) {
        // The handler is removed after the first delivery and after the callback returns, so a
        // handler the callback registers for the same event is removed too.
        val callbackOnce = { data: Any? ->
            callback(data)
            stopListening(event)
        }
        listen(event, callbackOnce)
    }

    fun listenOnce(event: SocketListenEventName, callback: (data: Any?) -> Unit) {
        listenOnce(event.rawValue, callback)
    }

    /**
     * Removal happens only after a successful parse, so deliveries that fail to parse leave the
     * listener in place for the next frame.
     */
    inline fun <reified T> listenOnceWithType(event: String, crossinline callback: (T) -> Unit) {
        val callbackOnce = { data: T ->
            callback(data)
            stopListening(event)
        }

        eventCallbacks[event] = { rawData ->
            rawData?.let {
                val dataString = when (it) {
                    is JSONObject, is JSONArray -> it.toString()
                    else -> it.toString()
                }
                val converted = Utils.parseJson<T>(dataString)
                converted?.let { value -> callbackOnce(value) }
            }
        }
    }

    /**
     * Typed one-shot variant keyed by rawValue, with the same parse-then-remove order as
     * listenOnceWithType.
     */
    inline fun <reified T> listenOnceWithEventNameType(
        event: SocketListenEventName,
        crossinline callback: (T) -> Unit
    ) {
        val eventIv = event.rawValue
        val callbackOnce = { data: T ->
            callback(data)
            stopListening(eventIv)
        }

        eventCallbacks[eventIv] = { rawData ->
            rawData?.let {
                val dataString = when (it) {
                    is JSONObject, is JSONArray -> it.toString()
                    else -> it.toString()
                }
                val converted = Utils.parseJson<T>(dataString)
                converted?.let { value -> callbackOnce(value) }
            }
        }
    }

    fun stopListening(event: String) {
        eventCallbacks.remove(event)
    }

    fun stopListening(event: SocketListenEventName) {
        stopListening(event.rawValue)
    }

    /**
     * Clears every handler, including pending one-shot and typed listeners; the onText, onBinary
     * and other hooks are unaffected.
     */
    fun stopListeningToAllEvents() {
        eventCallbacks.clear()
    }

    companion object {
        /**
         * One process-wide instance, created with no extra headers.
         */
        val shared: SocketService = SocketService("", null)
    }

    /**
     * Small wrappers keep emit names and listen names as distinct types while both carry a plain
     * string.
     */
    data class SocketEmitEventName(val rawValue: String)
    data class SocketListenEventName(val rawValue: String)
}
