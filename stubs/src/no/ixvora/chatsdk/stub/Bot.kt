// Stand-in for the chat service that can't be had here: the bot, driven by
// stubs/dialogues.json, the handover to an agent, and the push data. Not part of the SDK.
package no.ixvora.chatsdk.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** Computes the bot's and the agent's answers from the dialogue data and what the chat holds. */
class Bot(private val stub: ChatStub) {
    private val data get() = stub.data
    private val handover: JsonObject get() = data.getAsJsonObject("handover")

    fun hasDialogue(id: String) = data.getAsJsonObject("dialogues").has(id)

    /** A message as the SDK reads it (MessageData), with an id but not yet stored. */
    fun message(chat: Chat, sender: String, fields: JsonObject = JsonObject()) = obj(
        "id" to newId(), "chat_id" to chat.id, "bot_id" to stub.bot(chat.botKey).get("id"), "sender" to sender,
        "from_bot" to (sender != "USER"), "chat_language_code" to chat.language, "message_format" to "txt",
    ).apply { fields.entrySet().forEach { (k, v) -> add(k, v) } }

    /** Stores [m] with its `created` time; a bot or agent message also makes the push it would send. */
    fun store(chat: Chat, m: JsonObject): JsonObject {
        m.addProperty("created", stub.now())
        chat.messages += m
        if (m.str("sender") != "USER") recordPush(chat, m)
        return m
    }

    /** The bot's messages for dialogue [id], its `{{placeholders}}` filled from [vars] and the chat. */
    fun dialogue(chat: Chat, id: String, vars: Map<String, String> = emptyMap()): List<JsonObject> {
        val value = data.getAsJsonObject("dialogues")[id] ?: throw HttpError(404, "no dialogue '$id'")
        val steps = if (value.isJsonArray) value.asJsonArray.toList() else listOf(value)
        val all = variables(chat) + vars
        return steps.map { botMessage(chat, id, fill(it, all) as JsonObject) }
    }

    private fun variables(chat: Chat): Map<String, String> {
        val bot = stub.bot(chat.botKey)
        return chat.context + mapOf("base" to stub.base, "bot" to bot.str("name").orEmpty(), "chat_id" to chat.id,
            "agent" to (chat.agentName ?: handover.str("agent_name").orEmpty()))
    }

    private fun botMessage(chat: Chat, dialogueId: String, step: JsonObject): JsonObject {
        val m = message(chat, "BOT", obj("exchange_id" to dialogueId, "exchange_type" to "dialogue"))
        val id = m.str("id")
        step.entrySet().forEach { (key, value) ->
            when (key) {
                "message" -> m.addProperty("message", text(value, chat.language))
                "buttons" -> m.add("buttons", JsonArray().apply {
                    value.asJsonArray.forEachIndexed { i, b ->
                        add((b as JsonObject).deepCopy().apply {
                            addProperty("id", "$id-$i"); addProperty("index", i); addProperty("is_active", true)
                            addProperty("language_code", chat.language); addProperty("label", text(b["label"], chat.language))
                            if (!has("value")) addProperty("value", "")
                        })
                    }
                })
                "image_carousel" -> {
                    value.asJsonArray.forEachIndexed { i, item -> (item as JsonObject).apply { if (!has("id")) addProperty("id", "$id-image-$i") } }
                    m.add(key, value); m.addProperty("image_carousel_size", value.asJsonArray.size())
                }
                "form" -> m.add("form", (value as JsonObject).deepCopy().apply {
                    val now = stub.now()
                    addProperty("submission_id", newId()); addProperty("created_at", now); addProperty("updated_at", now)
                    addProperty("language_code", chat.language)
                    chat.forms[str("submission_id")!!] = this
                })
                else -> m.add(key, value)
            }
        }
        return m
    }

    /** Sends [messages] one by one on the chat's channel, each between typing events, storing each as it goes. */
    fun deliver(chat: Chat, messages: List<JsonObject>, sender: String = "BOT", delayMs: Long = 0) {
        val who = if (sender == "AGENT") "agent" else "bot"
        stub.later {
            synchronized(chat.outbox) {
                Thread.sleep(delayMs)
                messages.forEach { m ->
                    stub.publish(chat, "${who}_started_typing", obj("TTL" to maxOf(1, (stub.typingMs + 999) / 1000)))
                    Thread.sleep(stub.typingMs)
                    stub.publish(chat, "message", store(chat, m))
                    stub.publish(chat, "${who}_stopped_typing", JsonObject())
                }
            }
        }
    }

    /** Starts dialogue [id]; returns the id of its first message. */
    fun start(chat: Chat, id: String, vars: Map<String, String> = emptyMap(), delayMs: Long = 0): String =
        dialogue(chat, id, vars).also { deliver(chat, it, delayMs = delayMs) }.first().str("id")!!

    /** Answers what the user wrote: the agent if one has taken over, else the dialogue its words pick. */
    fun answer(chat: Chat, userText: String) {
        when {
            chat.takenOver -> deliver(chat, listOf(handoverMessage(chat, "AGENT", "reply", null, mapOf("text" to userText))), "AGENT")
            chat.requestedTakeover -> Unit // waiting in the handover queue: the bot stays quiet
            else -> start(chat, pick(userText) ?: data.str("fallback")!!, mapOf("text" to userText))
        }
    }

    /** The dialogue whose keywords the text matches most often, if any. */
    fun pick(userText: String): String? {
        val words = userText.lowercase()
        return data.getAsJsonArray("replies").map { it as JsonObject }
            .map { r -> r to r.strings("keywords").count { Regex("\\b${Regex.escape(it.lowercase())}\\b").containsMatchIn(words) } }
            .filter { it.second > 0 }.maxByOrNull { it.second }?.first?.str("dialogue")
    }

    fun filesReceived(chat: Chat, files: List<Attachment>) = start(chat, "upload_received", mapOf(
        "files" to files.joinToString(", ") { it.name }, "kb" to "%.1f".format(files.sumOf { it.sizeKb })))

    fun queuePosition(chat: Chat): Int? = if (!chat.requestedTakeover) null
    else stub.chats.count { it.requestedTakeover && it.queuedAt <= chat.queuedAt }

    fun takeoverData(chat: Chat): JsonObject {
        val position = queuePosition(chat)
        return obj("has_requested_takeover" to chat.requestedTakeover, "taken_over" to chat.takenOver,
            "name" to chat.agentName, "avatar" to chat.agentAvatar, "supports_attachment" to true,
            "handover_queue_position" to position,
            "handover_wait_time_estimate" to position?.let { it * handover["wait_ms_per_chat"].asLong })
    }

    /** A takeover_request: queue the chat, then let an agent take it over after `handover.delay_ms`. */
    fun requestHandover(chat: Chat) {
        if (chat.requestedTakeover || chat.takenOver) return
        val queuedAt = System.nanoTime()
        chat.queuedAt = queuedAt
        chat.requestedTakeover = true
        stub.publish(chat, "takeover", takeoverData(chat))
        stub.publish(chat, "message", store(chat, handoverMessage(chat, "BOT", "queued", "request")))
        stub.later {
            Thread.sleep(handover["delay_ms"].asLong)
            if (!chat.requestedTakeover || chat.queuedAt != queuedAt) return@later
            chat.requestedTakeover = false
            chat.takenOver = true
            chat.agentName = text(handover["agent_name"], chat.language)
            chat.agentAvatar = fill(handover["agent_avatar"], variables(chat)).asString
            stub.publish(chat, "takeover", takeoverData(chat))
            queueMoved()
            deliver(chat, listOf(handoverMessage(chat, "AGENT", "joined", "start").apply { addProperty("agent_joined", true) }), "AGENT")
        }
    }

    /** handover_cancel: leaves the queue or ends the agent's chat; null if neither was going on. */
    fun endHandover(chat: Chat): JsonObject? {
        if (!chat.requestedTakeover && !chat.takenOver) return null
        val type = if (chat.takenOver) "end" else "cancel"
        chat.requestedTakeover = false
        chat.takenOver = false
        chat.agentName = null
        chat.agentAvatar = null
        stub.publish(chat, "takeover", takeoverData(chat))
        queueMoved()
        return store(chat, handoverMessage(chat, "BOT", if (type == "end") "ended" else "left_queue", type))
            .also { stub.publish(chat, "message", it) }
    }

    private fun queueMoved() = stub.chats.filter { it.requestedTakeover }.forEach { stub.publish(it, "takeover", takeoverData(it)) }

    /** A handover text of dialogues.json's `handover`; [type] makes it a system message of the takeover. */
    private fun handoverMessage(chat: Chat, sender: String, textKey: String, type: String?, vars: Map<String, String> = emptyMap()) =
        message(chat, sender, obj("message" to text(fill(handover[textKey], variables(chat) + vars), chat.language),
            "name" to chat.agentName.takeIf { sender == "AGENT" }, "avatar" to chat.agentAvatar.takeIf { sender == "AGENT" },
            "system_dialogue_message_type" to type, "system_dialogue_category" to type?.let { "takeover" }))

    private fun recordPush(chat: Chat, m: JsonObject) {
        val key = chat.encryptionKey ?: return
        val iv = chat.encryptionIv ?: return
        val title = m.str("name") ?: stub.bot(chat.botKey).str("name").orEmpty()
        val body = m.str("message")?.takeIf { it.isNotBlank() } ?: "New message"
        chat.pushes += mapOf("notification_source" to "KINDLY", "chat_id" to encrypt(chat.id, key, iv),
            "title" to encrypt(title, key, iv), "body" to encrypt(body, key, iv), "created" to m.str("created")!!)
    }
}
