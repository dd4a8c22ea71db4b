// Stand-in for the chat service that can't be had here: the live-event websocket, speaking
// the Pusher protocol (version 7) as pusher-java-client uses it. Not part of the SDK.
package no.ixvora.chatsdk.stub

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Pusher-protocol server: `ws://127.0.0.1:{port}/app/{appKey}?protocol=7`. Private channels are
 * subscribed only with `auth` = "appKey:" + hex HMAC-SHA256(secret, "socket_id:channel").
 */
class PusherServer(port: Int, val appKey: String, private val secret: String) :
    WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
    private class Socket(val id: String) { val channels: MutableSet<String> = ConcurrentHashMap.newKeySet() }
    private val ready = CountDownLatch(1)
    @Volatile private var startError: Exception? = null

    init { isReuseAddr = true }

    fun begin() {
        start()
        check(ready.await(10, TimeUnit.SECONDS)) { "websocket server did not start" }
        startError?.let { throw it }
    }

    fun sign(socketId: String, channel: String): String = Mac.getInstance("HmacSHA256")
        .apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        .doFinal("$socketId:$channel".toByteArray()).hex()

    /** Sends [event] to every socket subscribed to [channel]; returns how many got it. */
    fun publish(channel: String, event: String, data: JsonElement): Int {
        val sockets = connections.filter { it.isOpen && it.getAttachment<Socket>()?.channels?.contains(channel) == true }
        sockets.forEach { it.send(frame(event, data, channel)) }
        println("chat-stub WS > $event on $channel (${sockets.size} socket(s))")
        return sockets.size
    }

    override fun onStart() = ready.countDown()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val path = handshake.resourceDescriptor
        println("chat-stub WS open ${path.substringBefore('?')}")
        val key = path.substringBefore('?').removePrefix("/app/")
        if (!path.startsWith("/app/") || key != appKey) {
            conn.send(errorFrame(4001, "App key $key does not exist"))
            conn.close(4001, "App key $key does not exist")
            return
        }
        val socketId = "${random.nextInt(1_000_000_000)}.${random.nextInt(1_000_000_000)}"
        conn.setAttachment(Socket(socketId))
        conn.send(frame("pusher:connection_established", obj("socket_id" to socketId, "activity_timeout" to 120)))
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val socket = conn.getAttachment<Socket>() ?: return
        val m = runCatching { JsonParser.parseString(message).asJsonObject }.getOrNull()
            ?: return conn.send(errorFrame(4200, "Frame is not a JSON object"))
        val data = m["data"]?.let { if (it.isJsonPrimitive) runCatching { JsonParser.parseString(it.asString) }.getOrNull() else it }
            as? JsonObject ?: JsonObject()
        val event = m.str("event")
        println("chat-stub WS < $event ${data.str("channel").orEmpty()}")
        // Only ping, subscribe and unsubscribe are answered, and every other event is dropped.
        // Pusher relays client events, whose names start with "client-", to the other subscribers
        // of a private or presence channel.
        when (event) {
            "pusher:ping" -> conn.send(frame("pusher:pong", JsonObject()))
            "pusher:subscribe" -> subscribe(conn, socket, data)
            "pusher:unsubscribe" -> socket.channels.remove(data.str("channel"))
        }
    }

    override fun onMessage(conn: WebSocket, message: ByteBuffer) = onMessage(conn, Charsets.UTF_8.decode(message).toString())

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) =
        println("chat-stub WS close $code ${reason.orEmpty()}")

    override fun onError(conn: WebSocket?, ex: Exception) {
        if (conn == null) { startError = ex; ready.countDown() } else println("chat-stub WS error $ex")
    }

    private fun subscribe(conn: WebSocket, socket: Socket, data: JsonObject) {
        val channel = data.str("channel") ?: return conn.send(errorFrame(4009, "No channel to subscribe to"))
        if (channel.startsWith("private-") || channel.startsWith("presence-")) {
            // Presence channels are checked here like private ones, against an HMAC of
            // "socket_id:channel" alone, and any channel_data is ignored; Pusher signs
            // "socket_id:channel:channel_data" for presence channels.
            val expected = "$appKey:${sign(socket.id, channel)}"
            if (!MessageDigest.isEqual(data.str("auth").orEmpty().toByteArray(), expected.toByteArray())) {
                println("chat-stub WS subscription to $channel refused: bad auth signature")
                return conn.send(errorFrame(4009, "Invalid signature: expected HMAC SHA256 hex digest of ${socket.id}:$channel"))
            }
        }
        socket.channels += channel
        // The success frame carries an empty data object even for presence channels, where Pusher
        // sends the channel's member list.
        conn.send(frame("pusher_internal:subscription_succeeded", JsonObject(), channel))
    }

    /** Pusher frames carry `data` as a JSON-encoded string. */
    private fun frame(event: String, data: JsonElement, channel: String? = null) =
        gson.toJson(obj("event" to event, "channel" to channel, "data" to gson.toJson(data)))

    private fun errorFrame(code: Int, message: String) =
        gson.toJson(obj("event" to "pusher:error", "data" to obj("code" to code, "message" to message)))
}
