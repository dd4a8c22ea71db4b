// Stand-in for the chat service that can't be had here: its HTTP API under /chatbubble/v2/,
// the settings document per bot key, uploads and stored files, oEmbed, media, and push data, all on
// 127.0.0.1, with the Pusher websocket of PusherServer.kt. Not part of the SDK.
package no.ixvora.chatsdk.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

/**
 * The stand-in chat service. Start it with [ChatStub.start] (tests, same JVM) or [main]
 * (`mvn -q test-compile exec:java@stub`); stop it with [stop].
 */
class ChatStub private constructor(val dataDir: File, httpPort: Int, wsPort: Int, typingMs: Long?) {
    val data: JsonObject = readJson(File(dataDir, "dialogues.json"))
    private val settingsTemplate = readJson(File(dataDir, "settings.json"))
    /** Pause between a typing event and the message it announces. */
    val typingMs: Long = typingMs ?: data["typing_ms"].asLong
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", httpPort), 0)
    val pusher = PusherServer(wsPort, data.str("pusher_app_key")!!, ByteArray(16).also(random::nextBytes).hex())
    val bot = Bot(this)
    private val chatsById = ConcurrentHashMap<String, Chat>()
    private val attachmentsById = ConcurrentHashMap<String, Attachment>()
    private val pool = Executors.newCachedThreadPool { Thread(it, "chat-stub").apply { isDaemon = true } }
    private val notificationIds = AtomicInteger()
    private var lastMillis = 0L

    val httpPort: Int get() = http.address.port
    val wsPort: Int get() = pusher.port
    val pusherKey: String get() = pusher.appKey
    val base: String get() = "http://127.0.0.1:$httpPort"
    val apiBaseUrl: String get() = "$base/chatbubble/v2/"
    /** Settings are at `{settingsBaseUrl}{botKey}.json`, the API under [apiBaseUrl]. */
    val settingsBaseUrl: String get() = "$base/settings/"
    val oembedUrl: String get() = "$base/oembed"
    val wsUrl: String get() = "ws://127.0.0.1:$wsPort/app/$pusherKey?protocol=7"
    val botKeys: Set<String> get() = data.getAsJsonObject("bots").keySet()
    val chats: Collection<Chat> get() = chatsById.values
    /** Each request's path and query, with its kindly-chatbubble-token header. */
    val requests = java.util.concurrent.ConcurrentLinkedQueue<Pair<String, String?>>()
    /** Each OTLP data point posted to /v1/metrics: its metric's name and its attributes. */
    val metrics = java.util.concurrent.ConcurrentLinkedQueue<Pair<String, Map<String, String>>>()

    fun chat(id: String): Chat? = chatsById[id]
    fun chatByToken(token: String): Chat? = chatsById.values.find { it.token == token }

    fun stop() {
        http.stop(0)
        pusher.stop(1000)
        pool.shutdownNow()
    }

    /** Strictly increasing `yyyy-MM-dd'T'HH:mm:ss.SSS'Z'` times, so `latest?timestamp=` never skips or repeats. */
    @Synchronized fun now(): String {
        lastMillis = maxOf(System.currentTimeMillis(), lastMillis + 1)
        return ISO.format(Instant.ofEpochMilli(lastMillis))
    }

    internal fun later(task: () -> Unit) = pool.execute { try { task() } catch (_: InterruptedException) {} }
    internal fun publish(chat: Chat, event: String, payload: JsonElement) = pusher.publish("private-chatbubble-${chat.token}", event, payload)
    internal fun bot(key: String): JsonObject = data.getAsJsonObject("bots").getAsJsonObject(key) ?: throw HttpError(404, "unknown bot key '$key'")
    private fun languages(botKey: String) = bot(botKey).getAsJsonArray("languages").map { (it as JsonObject).str("code")!! }

    private inner class Call(val exchange: HttpExchange) {
        val method: String = exchange.requestMethod
        val query = parseForm(exchange.requestURI.rawQuery)
        val body: ByteArray by lazy { exchange.requestBody.readBytes() }
        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
        fun json(): JsonObject = jsonOrNull() ?: throw HttpError(400, "the body must be a JSON object")
        fun jsonOrNull(): JsonObject? = if (body.isEmpty()) null else runCatching { JsonParser.parseString(String(body)).asJsonObject }.getOrNull()
        fun chat(): Chat = header("kindly-chatbubble-token")?.let(::chatByToken) ?: throw HttpError(401, "unknown or missing kindly-chatbubble-token")
        fun send(status: Int, bytes: ByteArray, type: String): Int {
            exchange.responseHeaders.set("Content-Type", type)
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            return status
        }
        fun send(status: Int, json: JsonElement) = send(status, gson.toJson(json).toByteArray(), "application/json; charset=utf-8")
    }

    private fun handle(exchange: HttpExchange) {
        val call = Call(exchange)
        requests += exchange.requestURI.toString() to call.header("kindly-chatbubble-token")
        val status = try {
            route(call, exchange.requestURI.rawPath)
        } catch (e: HttpError) {
            call.send(e.status, obj("error" to e.message))
        } catch (e: Exception) {
            e.printStackTrace()
            call.send(500, obj("error" to e.toString()))
        }
        println("chat-stub ${call.method} ${exchange.requestURI.rawPath} -> $status")
    }

    private fun route(c: Call, path: String): Int = when {
        path.startsWith("/chatbubble/v2/") -> api(c, path.removePrefix("/chatbubble/v2/"))
        c.method == "GET" && path.startsWith("/settings/") && path.endsWith(".json") ->
            c.send(200, settings(path.removePrefix("/settings/").removeSuffix(".json").substringBefore('/')))
        c.method == "GET" && (path == "/oembed" || path == "/api/oembed.json") -> c.send(200, oembed(c.query["url"] ?: throw HttpError(400, "url is missing"), c.query["maxwidth"]?.toIntOrNull()))
        c.method == "GET" && path.startsWith("/media/") -> media(c, path.removePrefix("/media/"))
        c.method == "PUT" && path.startsWith("/upload/") -> c.send(200, upload(c, path.removePrefix("/upload/")))
        c.method == "POST" && path == "/v1/metrics" -> c.send(200, metrics(c.json()))
        c.method == "GET" && path.startsWith("/stub/push/") -> c.send(200, gson.toJsonTree(
            (chat(path.removePrefix("/stub/push/")) ?: throw HttpError(404, "no such chat")).pushes.lastOrNull()
                ?: throw HttpError(404, "no push yet: register a notification token, then get a bot or agent message")))
        else -> throw HttpError(404, "no such path")
    }

    private fun api(c: Call, path: String): Int = when {
        c.method == "GET" && path == "privacy/export/html" -> c.send(200, exportHtml(c.chat()).toByteArray(), "text/html; charset=utf-8")
        c.method == "GET" && path.startsWith("attachment/") -> file(c, path.removePrefix("attachment/"))
        else -> c.send(200, apiJson(c, path))
    }

    private fun apiJson(c: Call, path: String): JsonElement = when ("${c.method} $path") {
        "POST connect" -> connect(c)
        "POST message" -> message(c, c.chat())
        "POST button/click" -> buttonClick(c, c.chat())
        "GET latest" -> latest(c, c.chat())
        "POST trigger" -> c.chat().let { chat ->
            val body = c.json()
            val id = body.str("exchangeId") ?: body.need("exchange_id")
            if (!bot.hasDialogue(id)) throw HttpError(404, "no dialogue '$id'")
            obj("chatmessage_id" to bot.start(chat, id))
        }
        "POST greet" -> obj("chatmessage_id" to bot.start(c.chat(), data.str("greeting")!!))
        "POST auth/pusher" -> pusherAuth(c, c.chat())
        "POST auth/chat" -> authChat(c, c.chat())
        "POST auth/notification_services" -> notificationServices(c, c.chat())
        "POST attachment/create" -> attachmentCreate(c, c.chat())
        "POST attachment/uploads-complete" -> uploadsComplete(c, c.chat())
        "POST form/submit" -> formSubmit(c, c.chat())
        "POST feedback" -> feedback(c, c.chat())
        "POST language_switch" -> c.chat().let { chat ->
            val code = c.json().need("languageCode")
            if (code !in languages(chat.botKey)) throw HttpError(400, "the bot does not speak '$code'")
            chat.language = code
            obj("language_code" to code)
        }
        "POST handover_cancel" -> bot.endHandover(c.chat())?.let { obj("id" to it.str("id"), "created" to it.str("created"), "temporaryId" to "") } ?: JsonObject()
        "DELETE privacy/delete" -> c.chat().let { chat ->
            chat.attachments.keys.forEach { attachmentsById.remove(it) }
            listOf(chat.messages, chat.buttonClicks, chat.formSubmissions, chat.feedback, chat.pushes).forEach { it.clear() }
            chat.attachments.clear(); chat.forms.clear(); chat.context.clear()
            obj("deleted" to true)
        }
        "GET privacy/export/json" -> exportJson(c.chat())
        else -> throw HttpError(404, "no such endpoint: ${c.method} $path")
    }

    /** Keeps every data point of an OTLP JSON export, whether its metric is a sum or a gauge. */
    private fun metrics(export: JsonObject): JsonObject {
        // This reads only a metric's sum or gauge data points and each attribute's stringValue.
        // OTLP JSON also defines histogram, exponential histogram and summary metrics, and int,
        // double, bool, array and key-value attribute values, all of which an OTLP collector
        // accepts.
        for (resource in export.getAsJsonArray("resourceMetrics")) for (scope in resource.asJsonObject.getAsJsonArray("scopeMetrics"))
            for (metric in scope.asJsonObject.getAsJsonArray("metrics").map { it.asJsonObject }) {
                val points = (metric.getAsJsonObject("sum") ?: metric.getAsJsonObject("gauge")).getAsJsonArray("dataPoints")
                points.forEach { point -> metrics += metric.need("name") to point.asJsonObject.getAsJsonArray("attributes")
                    .associate { (it as JsonObject).need("key") to it.getAsJsonObject("value").need("stringValue") } }
            }
        return JsonObject()
    }

    private fun settings(botKey: String): JsonObject {
        val bot = bot(botKey)
        val doc = fill(settingsTemplate, mapOf("base" to base, "bot" to bot.str("name").orEmpty())) as JsonObject
        doc.remove("_comment")
        (bot["settings_document"] as? JsonObject)?.let { merge(doc, fill(it, mapOf("base" to base, "bot" to bot.str("name").orEmpty())) as JsonObject) }
        doc.getAsJsonObject("settings").apply {
            add("id", bot["id"]); add("name", bot["name"]); add("avatar", fill(bot["avatar"], mapOf("base" to base)))
            add("languages", JsonArray().apply { bot.getAsJsonArray("languages").forEach { add((it as JsonObject).deepCopy().apply { addProperty("active", true) }) } })
        }
        doc.getAsJsonObject("chatbubble")?.addProperty("key", botKey)
        return doc
    }

    /** Puts [from]'s values into [into], object by object (a bot's `settings_document` over settings.json). */
    private fun merge(into: JsonObject, from: JsonObject) {
        from.entrySet().forEach { (key, value) -> (into[key] as? JsonObject)?.takeIf { value is JsonObject }?.let { merge(it, value as JsonObject) } ?: into.add(key, value) }
    }

    private fun connect(c: Call): JsonObject {
        val key = c.header("kindly-bot-key") ?: throw HttpError(401, "kindly-bot-key header is missing")
        val info = bot(key)
        val trigger = c.query["trigger_dialogue_slug"]?.takeIf { it.isNotEmpty() }
        if (trigger != null && !bot.hasDialogue(trigger)) throw HttpError(404, "no dialogue '$trigger'")
        val language = c.query["language_code"]?.takeIf { it in languages(key) } ?: languages(key).first()
        val chat = Chat(newId(), ByteArray(20).also(random::nextBytes).hex(), key, language)
        chat.putContext(c.jsonOrNull()?.get("context") as? JsonObject)
        chatsById[chat.id] = chat
        val greeting = if (c.query["include_greeting"] != "false" && c.query["should_greet"] != "false")
            bot.dialogue(chat, info.str("greeting") ?: data.str("greeting")!!).first().also { bot.store(chat, it) } else null
        trigger?.let { bot.start(chat, it, delayMs = 300) }
        return obj("chat_id" to chat.id, "created" to now(), "token" to chat.token, "bot_name" to info["name"],
            "bot_avatar" to fill(info["avatar"], mapOf("base" to base)), "bot_typing_duration" to maxOf(1, typingMs / 1000),
            "bot_typing_indicator" to true, "all_greetings_hide_input" to (info["all_greetings_hide_input"]?.asBoolean ?: false), "greeting" to greeting)
    }

    private fun message(c: Call, chat: Chat): JsonObject {
        val body = c.json()
        val text = body.str("message").orEmpty()
        val ids = body.strings("attachmentIds") + body.strings("attachment_ids")
        if (text.isBlank() && ids.isEmpty()) throw HttpError(400, "the message has neither text nor attachments")
        val files = ids.map { chat.attachments[it] ?: throw HttpError(404, "no attachment '$it' in this chat") }
        chat.putContext(body["new_context"] as? JsonObject)
        val m = bot.store(chat, bot.message(chat, "USER", obj("message" to text)).also { attach(it, files) })
        bot.answer(chat, text)
        return obj("id" to m.str("id"), "created" to m.str("created"), "temporaryId" to body.str("temporaryId"))
    }

    private fun buttonClick(c: Call, chat: Chat): JsonObject {
        val body = c.json()
        val button = body["button"] as? JsonObject ?: throw HttpError(400, "button is missing")
        val type = button.need("button_type")
        val value = button.str("value").orEmpty()
        if (type == "dialogue_trigger" && !bot.hasDialogue(value)) throw HttpError(404, "no dialogue '$value'")
        chat.putContext(body["new_context"] as? JsonObject)
        val m = bot.store(chat, bot.message(chat, "USER", obj("message" to button.str("label"),
            "reply_to_id" to (body["chatMessage"] as? JsonObject)?.str("id"))))
        chat.buttonClicks += button.deepCopy().apply { addProperty("chat_message_id", m.str("id")); addProperty("clicked_at", m.str("created")) }
        when (type) {
            "dialogue_trigger" -> bot.start(chat, value)
            "quick_reply" -> if (bot.hasDialogue(value)) bot.start(chat, value) else bot.answer(chat, value.ifBlank { button.str("label").orEmpty() })
            "takeover_request" -> bot.requestHandover(chat)
            "abort_followup" -> bot.start(chat, "abort")
        }
        return obj("chatmessage_id" to m.str("id"), "id" to m.str("id"), "created" to m.str("created"))
    }

    private fun latest(c: Call, chat: Chat): JsonObject {
        val since = c.query["timestamp"]?.let { runCatching { Instant.parse(it) }.getOrElse { throw HttpError(400, "timestamp is not like 2024-01-01T12:00:00.000Z") } }
        fun after(time: String?) = since == null || Instant.parse(time) > since
        val messages = chat.messages.filter { after(it.str("created")) }
        val ids = messages.flatMap { it.strings("attachment_ids") }.toSet()
        return obj("chatMessages" to JsonArray().apply { messages.forEach(::add) },
            "buttonClicks" to JsonArray().apply { chat.buttonClicks.filter { after(it.str("clicked_at")) }.forEach(::add) },
            "attachments" to chat.attachments.values.filter { it.id in ids }.map(::attachmentJson),
            "takenOver" to chat.takenOver, "requestedTakeover" to chat.requestedTakeover, "supports_attachment" to true,
            "handoverQueuePosition" to bot.queuePosition(chat), "handoverWaitTimeEstimate" to bot.takeoverData(chat)["handover_wait_time_estimate"])
    }

    private fun pusherAuth(c: Call, chat: Chat): JsonObject {
        val fields = c.jsonOrNull()?.let { j -> j.keySet().associateWith { j.str(it).orEmpty() } } ?: parseForm(String(c.body))
        val socketId = fields["socket_id"].orEmpty()
        val channel = fields["channel_name"].orEmpty()
        if (!socketId.matches(Regex("\\d+\\.\\d+"))) throw HttpError(400, "socket_id '$socketId' is not a Pusher socket id")
        if (channel != "private-chatbubble-${chat.token}") throw HttpError(403, "channel '$channel' is not this chat's")
        return obj("auth" to "$pusherKey:${pusher.sign(socketId, channel)}")
    }

    private fun authChat(c: Call, chat: Chat): JsonObject {
        val header = c.header("Authorization").orEmpty()
        val jwt = header.removePrefix("Bearer ").trim().takeIf { header.startsWith("Bearer ") && it.isNotEmpty() }
            ?: throw HttpError(401, "Authorization: Bearer <token> is missing")
        chat.authorization = jwt
        return obj("authenticated" to true, "chat_id" to chat.id)
    }

    private fun notificationServices(c: Call, chat: Chat): JsonObject {
        val body = c.json()
        body.need("notification_token")
        c.header("kindly-bot-key")?.let { if (it != chat.botKey) throw HttpError(403, "kindly-bot-key is not this chat's bot") }
        chat.notificationTokens += body
        if (chat.encryptionKey == null) {
            chat.encryptionKey = ByteArray(32).also(random::nextBytes).base64()
            chat.encryptionIv = ByteArray(16).also(random::nextBytes).base64()
        }
        return obj("id" to notificationIds.incrementAndGet(), "encryption_key" to chat.encryptionKey, "encryption_iv" to chat.encryptionIv)
    }

    private fun attachmentJson(a: Attachment) = obj("id" to a.id, "name" to a.name, "type" to a.type, "status" to a.status,
        "sender" to a.sender, "storage_path" to a.storagePath, "created" to a.created, "size_kb" to Math.ceil(a.sizeKb).toInt(),
        "url" to "${apiBaseUrl}attachment/${a.storagePath}", "upload_url" to "$base/upload/${a.id}")

    private fun attachmentCreate(c: Call, chat: Chat): JsonObject {
        val list = c.json()["attachments"] as? JsonArray ?: throw HttpError(400, "attachments is missing")
        return obj("attachments" to list.map { item ->
            val a = item.asJsonObject
            val name = a.need("name")
            val id = newId()
            Attachment(id, chat.id, name, a.str("type") ?: "application/octet-stream", a.str("sender") ?: "USER", a.str("temporary_id"),
                "${chat.id}/$id/${URLEncoder.encode(name, "UTF-8").replace("+", "%20")}", now(), a["sizeKb"]?.asDouble ?: 0.0)
                .also { chat.attachments[id] = it; attachmentsById[id] = it }.let(::attachmentJson)
        })
    }

    private fun upload(c: Call, id: String): JsonObject {
        val a = attachmentsById[id] ?: throw HttpError(404, "no attachment '$id'")
        c.header("x-goog-upload-chat-id")?.let { if (it != a.chatId) throw HttpError(403, "x-goog-upload-chat-id is not the attachment's chat") }
        a.bytes = c.body
        a.sizeKb = c.body.size / 1024.0
        a.status = "UPLOADED"
        return obj("id" to a.id, "name" to a.name, "size" to c.body.size, "status" to a.status)
    }

    private fun attach(m: JsonObject, files: List<Attachment>) {
        if (files.isEmpty()) return
        m.add("attachment_ids", JsonArray().apply { (m.strings("attachment_ids") + files.map { it.id }).distinct().forEach(::add) })
        m.add("attachments", JsonArray().apply { files.forEach { add("${apiBaseUrl}attachment/${it.storagePath}") } })
        files.forEach { it.chatMessageId = m.str("id") }
    }

    private fun uploadsComplete(c: Call, chat: Chat): JsonObject {
        val body = c.json()
        val files = body.strings("attachmentIds").ifEmpty { throw HttpError(400, "attachmentIds is missing") }
            .map { chat.attachments[it] ?: throw HttpError(404, "no attachment '$it' in this chat") }
        files.find { it.bytes == null }?.let { throw HttpError(409, "attachment '${it.id}' has not been uploaded") }
        val target = body.str("chatMessageId")?.let(chat::message)
        val m = target ?: bot.store(chat, bot.message(chat, "USER", obj("message" to "")))
        attach(m, files)
        val items = files.map(::attachmentJson).onEach { it.remove("upload_url") }
        publish(chat, "message-attachments-updated", obj("attachments" to items, "chatMessageId" to m.str("id")))
        if (m.str("sender") == "USER") bot.filesReceived(chat, files)
        return obj("chatMessageId" to m.str("id"), "attachments" to items)
    }

    private fun file(c: Call, storagePath: String): Int {
        val a = attachmentsById[storagePath.split('/').getOrNull(1)]?.takeIf { it.storagePath == storagePath }
            ?: throw HttpError(404, "no stored file at '$storagePath'")
        return c.send(200, a.bytes ?: throw HttpError(404, "'${a.name}' has not been uploaded"), a.type)
    }

    private fun formSubmit(c: Call, chat: Chat): JsonObject {
        val body = c.json()
        val submissionId = body.need("submission_id")
        val form = chat.forms[submissionId] ?: throw HttpError(404, "no form with submission_id '$submissionId' in this chat")
        val state = body.str("state") ?: "SUBMITTED"
        if (state !in setOf("SUBMITTED", "CANCELLED", "UNANSWERED", "ERRORED")) throw HttpError(400, "unknown state '$state'")
        if (chat.formSubmissions.any { it.str("submission_id") == submissionId }) throw HttpError(409, "this form was already answered")
        val values = body["context"] as? JsonObject ?: JsonObject()
        if (state == "SUBMITTED") {
            val missing = form.getAsJsonArray("fields").map { it as JsonObject }
                .filter { it["required"]?.asBoolean == true && values.str(it.str("slug")!!).isNullOrBlank() && values[it.str("slug")] !is JsonArray }
                .map { it.str("slug") }
            if (missing.isNotEmpty()) throw HttpError(400, "required fields are missing: ${missing.joinToString()}")
        }
        val submission = obj("form_submission_id" to newId(), "form_id" to form.str("id"), "submission_id" to submissionId,
            "state" to state, "context" to values, "created" to now())
        chat.formSubmissions += submission
        if (state == "SUBMITTED") {
            chat.putContext(values)
            bot.start(chat, form.str("submit_dialogue_id")!!)
        }
        val info = bot(chat.botKey)
        val updated = obj("_name" to info["name"], "_organization_name" to info["organization"]).apply { chat.context.forEach { (k, v) -> addProperty(k, v) } }
        return obj("form_submission_id" to submission.str("form_submission_id"), "form_id" to form.str("id"), "state" to state, "updated_context" to updated)
    }

    private fun feedback(c: Call, chat: Chat): JsonObject {
        val feedback = c.json()["feedback"] as? JsonObject ?: throw HttpError(400, "feedback is missing")
        feedback.need("trigger_type")
        val id = feedback.str("id") ?: newId()
        chat.feedback.removeIf { it.str("id") == id }
        chat.feedback += feedback.deepCopy().apply { addProperty("id", id); addProperty("received", now()) }
        return obj("data" to obj("id" to id))
    }

    private fun exportJson(chat: Chat) = obj("chat_id" to chat.id, "bot" to bot(chat.botKey)["name"], "exported" to now(),
        "language_code" to chat.language, "context" to chat.context, "messages" to chat.messages,
        "button_clicks" to chat.buttonClicks, "form_submissions" to chat.formSubmissions, "feedback" to chat.feedback)

    private fun exportHtml(chat: Chat): String {
        fun esc(s: String?) = s.orEmpty().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        val rows = chat.messages.joinToString("\n") { m ->
            val files = m.strings("attachments").joinToString("") { " <a href=\"${esc(it)}\">${esc(it.substringAfterLast('/'))}</a>" }
            "<tr><td>${esc(m.str("created"))}</td><td>${esc(m.str("name") ?: m.str("sender"))}</td><td>${esc(m.str("message"))}$files</td></tr>"
        }
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Chat ${chat.id}</title></head><body>\n" +
            "<h1>${esc(bot(chat.botKey).str("name"))}, chat ${chat.id}</h1>\n<table>\n$rows\n</table>\n</body></html>\n"
    }

    private fun oembed(url: String, maxWidth: Int?): JsonObject {
        val uri = runCatching { URI(url) }.getOrElse { throw HttpError(400, "url is not a URL") }
        val host = uri.host.orEmpty().removePrefix("www.")
        val youtube = host == "youtu.be" || host.endsWith("youtube.com")
        val id = when {
            host == "youtu.be" || host.endsWith("vimeo.com") -> uri.path.substringAfterLast('/')
            youtube -> parseForm(uri.rawQuery)["v"] ?: uri.path.substringAfterLast('/')
            else -> ""
        }.ifBlank { throw HttpError(404, "no oEmbed video for '$url'") }
        val provider = if (youtube) "YouTube" else "Vimeo"
        val src = if (youtube) "https://www.youtube.com/embed/$id" else "https://player.vimeo.com/video/$id"
        val width = maxWidth ?: 480
        // The title is made from the provider and the id, and the height is width × 9 / 16, so
        // maxwidth 640 gives 360 and no maxwidth gives 480 × 270. YouTube's and Vimeo's own oEmbed
        // answers carry the video's real title and dimensions instead.
        return obj("type" to "video", "version" to "1.0", "provider_name" to provider, "title" to "$provider video $id",
            "provider_url" to if (youtube) "https://www.youtube.com/" else "https://vimeo.com/", "width" to width, "height" to width * 9 / 16,
            "html" to "<iframe width=\"$width\" height=\"${width * 9 / 16}\" src=\"$src\" frameborder=\"0\" allowfullscreen></iframe>")
    }

    /** `/media/{name}.png` is drawn on request (colour from the name); other names are files of stubs/media/. */
    private fun media(c: Call, name: String): Int {
        if (name.endsWith(".png")) {
            val image = BufferedImage(c.query["w"]?.toIntOrNull()?.coerceIn(1, 2000) ?: 320, c.query["h"]?.toIntOrNull()?.coerceIn(1, 2000) ?: 200, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply { color = Color.getHSBColor((name.hashCode() and 0xffff) / 65535f, 0.5f, 0.85f); fillRect(0, 0, image.width, image.height) }
            return c.send(200, ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray(), "image/png")
        }
        val dir = File(dataDir, "media").canonicalFile
        val file = File(dir, name).canonicalFile.takeIf { it.parentFile == dir && it.isFile } ?: throw HttpError(404, "no media '$name'")
        return c.send(200, file.readBytes(), if (name.endsWith(".mp4")) "video/mp4" else "application/octet-stream")
    }

    private fun listen(): ChatStub {
        System.setProperty("java.awt.headless", "true")
        http.createContext("/") { handle(it) }
        http.executor = pool
        http.start()
        pusher.begin()
        return this
    }

    companion object {
        private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

        /**
         * Starts the stand-in on 127.0.0.1; port 0 picks a free port. [dataDir] holds dialogues.json,
         * settings.json and media/ (default: system property `chatstub.dir`, else `stubs`).
         * [typingMs] overrides the data file's pause between a typing event and its message.
         */
        @JvmStatic @JvmOverloads
        fun start(httpPort: Int = 0, wsPort: Int = 0, dataDir: File = File(System.getProperty("chatstub.dir") ?: "stubs"), typingMs: Long? = null) =
            ChatStub(dataDir, httpPort, wsPort, typingMs).listen()

        /** `main [httpPort [wsPort]]`, defaults 8780 and 8781. */
        @JvmStatic fun main(args: Array<String>) {
            val stub = start(args.getOrNull(0)?.toInt() ?: 8780, args.getOrNull(1)?.toInt() ?: 8781)
            Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
            println("Chat service stand-in (stubs/) on 127.0.0.1, Ctrl-C stops it. HTTP port ${stub.httpPort}, websocket port ${stub.wsPort}\n" +
                "  API ${stub.apiBaseUrl}  settings ${stub.settingsBaseUrl}{${stub.botKeys.joinToString("|")}}.json\n" +
                "  Pusher ${stub.wsUrl}  oEmbed ${stub.oembedUrl}  push data ${stub.base}/stub/push/{chatId}")
            Thread.currentThread().join()
        }
    }
}
