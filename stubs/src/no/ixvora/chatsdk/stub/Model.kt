// Stand-in for the chat service that can't be had here: what it keeps per chat, and the
// JSON helpers the other stand-in files share. Not part of the SDK; the tests and the example use it.
package no.ixvora.chatsdk.stub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.File
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** One chat as the stand-in stores it. Tests may read these fields; the stand-in writes them. */
class Chat(val id: String, val token: String, val botKey: String, @Volatile var language: String) {
    /** Messages in the wire form the SDK reads (MessageData's snake_case names), oldest first. */
    val messages = CopyOnWriteArrayList<JsonObject>()
    /** Each clicked button as sent, plus `chat_message_id` and `clicked_at`. */
    val buttonClicks = CopyOnWriteArrayList<JsonObject>()
    val attachments = ConcurrentHashMap<String, Attachment>()
    /** Forms the bot sent, by submission_id. */
    val forms = ConcurrentHashMap<String, JsonObject>()
    val formSubmissions = CopyOnWriteArrayList<JsonObject>()
    val feedback = CopyOnWriteArrayList<JsonObject>()
    val notificationTokens = CopyOnWriteArrayList<JsonObject>()
    /** Push data the service would have sent (fields encrypted with this chat's key), oldest first. */
    val pushes = CopyOnWriteArrayList<Map<String, String>>()
    /** Hidden context: from /connect, `new_context` of messages and clicks, and submitted forms. */
    val context = ConcurrentHashMap<String, String>()
    @Volatile var authorization: String? = null
    @Volatile var encryptionKey: String? = null
    @Volatile var encryptionIv: String? = null
    @Volatile var requestedTakeover = false
    @Volatile var takenOver = false
    @Volatile var agentName: String? = null
    @Volatile var agentAvatar: String? = null
    @Volatile internal var queuedAt = 0L
    internal val outbox = Any()

    fun message(id: String): JsonObject? = messages.find { it.str("id") == id }

    fun putContext(values: JsonObject?) = values?.entrySet()?.forEach { (k, v) ->
        if (!v.isJsonNull) context[k] = if (v.isJsonPrimitive) v.asString else v.toString()
    }
}

/** A file the user announced with attachment/create; [bytes] is set by the PUT to its upload_url. */
class Attachment(
    val id: String, val chatId: String, val name: String, val type: String, val sender: String,
    val temporaryId: String?, val storagePath: String, val created: String, @Volatile var sizeKb: Double,
) {
    @Volatile var status = "PROCESSING"
    @Volatile var bytes: ByteArray? = null
    @Volatile var chatMessageId: String? = null
}

class HttpError(val status: Int, message: String) : RuntimeException(message)

internal val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
internal val random = SecureRandom()

/** A JSON object of the pairs whose value is not null. */
internal fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
    pairs.forEach { (k, v) -> if (v != null) add(k, v as? JsonElement ?: gson.toJsonTree(v)) }
}

internal fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
internal fun JsonObject.need(key: String): String = str(key) ?: throw HttpError(400, "$key is missing")
internal fun JsonObject.strings(key: String): List<String> =
    (get(key) as? JsonArray)?.mapNotNull { it.takeIf { e -> e.isJsonPrimitive }?.asString }.orEmpty()

internal fun readJson(file: File): JsonObject = JsonParser.parseString(file.readText()).asJsonObject

internal fun newId(): String = ByteArray(12).also(random::nextBytes).hex()
internal fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
internal fun ByteArray.base64(): String = Base64.getEncoder().encodeToString(this)

internal fun parseForm(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

/** Text of a dialogue value: a string, or `{language: string}` picked by [language], then "en". */
internal fun text(value: JsonElement?, language: String): String = when {
    value == null || value.isJsonNull -> ""
    value is JsonObject -> (value[language] ?: value["en"] ?: value.entrySet().firstOrNull()?.value)?.asString.orEmpty()
    else -> value.asString
}

/** A copy of [element] with every `{{name}}` in its strings replaced by vars[name] ("" if unknown). */
internal fun fill(element: JsonElement, vars: Map<String, String>): JsonElement = when {
    element is JsonObject -> JsonObject().also { o -> element.entrySet().forEach { (k, v) -> o.add(k, fill(v, vars)) } }
    element is JsonArray -> JsonArray().also { a -> element.forEach { a.add(fill(it, vars)) } }
    element is JsonPrimitive && element.isString ->
        JsonPrimitive(Regex("\\{\\{(\\w+)}}").replace(element.asString) { vars[it.groupValues[1]].orEmpty() })
    else -> element
}

/** AES/CBC/PKCS5Padding with Base64 key and IV, as the SDK's core/Utils.kt decrypts push fields. */
internal fun encrypt(plain: String, keyBase64: String, ivBase64: String): String {
    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
    val decoder = Base64.getDecoder()
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(decoder.decode(keyBase64), "AES"), IvParameterSpec(decoder.decode(ivBase64)))
    return cipher.doFinal(plain.toByteArray()).base64()
}
