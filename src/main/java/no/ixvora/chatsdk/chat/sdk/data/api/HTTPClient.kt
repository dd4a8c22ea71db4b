/*
 * Runs HTTP calls through OkHttp from coroutines and decodes JSON replies with
 * kotlinx.serialization. requestRaw builds the URL (a base URL plus endpoint path, or a
 * caller-given full URL), adds headers and a body according to the verb, and awaits the call on
 * the IO dispatcher through Call.await. It also records a duration metric; on an exception it
 * logs, reports to Sentry and rethrows. request, requestWithJsonBody, requestBody and
 * Response.toDecoded sit on top of it: they read the body, turn a non-success status into
 * HttpException, and decode with the shared json instance. AnySerializer is registered in that
 * instance so fields typed Any can round-trip through JSON.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import java.io.IOException
import java.net.URLEncoder
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.modules.SerializersModule
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.core.config.Config
import no.ixvora.chatsdk.chat.core.config.RuntimeEnvironment
import no.ixvora.chatsdk.chat.core.metrics.MetricKeys
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody

private const val TAG = "HTTPClient"

/**
 * Suspend extension methods to await okhttp3 requests.
 */
internal suspend fun Call.await() = suspendCancellableCoroutine<okhttp3.Response> { continuation ->
    continuation.invokeOnCancellation { cancel() }
    // enqueue runs the call asynchronously on OkHttp's dispatcher, and the callback resumes the
    // suspended coroutine.
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            // A failure that follows coroutine cancellation comes from the cancel() above, so it
            // is dropped rather than delivered.
            if (continuation.isCancelled) return
            continuation.resumeWithException(e)
        }

        // The status is not inspected here, so a 4xx or 5xx reply resumes normally and callers
        // decide what to do with it.
        override fun onResponse(call: Call, response: okhttp3.Response) = continuation.resume(response)
    })
}

/**
 * When no base URL is given, it comes from Config for the current runtime environment plus any
 * custom override.
 */
internal class HTTPClient(
    private val okHttpClient: OkHttpClient,
    private val baseUrl: String = Config.baseUrl(
        RuntimeEnvironment.current(),
        RuntimeEnvironment.customOverride()
    )
) {
    companion object {
        /**
         * ignoreUnknownKeys tolerates extra fields, and coerceInputValues lets defaults replace
         * nulls or unknown enum values for properties that have defaults. encodeDefaults writes
         * default values, while explicitNulls=false omits null properties when encoding and treats
         * missing nullable ones as null when decoding.
         */
        val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
            encodeDefaults = true
            explicitNulls = false
            coerceInputValues = true
            serializersModule = SerializersModule {
                contextual(Any::class, AnySerializer)
            }
        }
    }

    /**
     * Returns the raw Response for any HTTP status and throws only when the call itself fails.
     * Every other method that sends a request goes through it.
     */
    suspend fun requestRaw(
        endpoint: Endpoint,
        headers: List<HTTPHeader> = emptyList(),
        queryParams: Map<String, String> = emptyMap(),
        body: RequestBody? = null,
        fullUrl: String? = null
    ): Response {
        return withContext(Dispatchers.IO) {
            // A fullUrl skips both the base URL and the endpoint path; the endpoint then only
            // supplies the verb and the metric and log tags.
            val url = if (fullUrl != null) {
                appendQueryParams(fullUrl, queryParams)
            } else {
                buildUrl(endpoint.path, queryParams)
            }

            val requestBuilder = Request.Builder()
                .url(url)
                .apply {
                    headers.forEach { header ->
                        addHeader(header.field, header.value)
                    }
                }

            // OkHttp requires a body for POST, PUT and PATCH, so a missing one becomes
            // emptyBody(). GET sends no body, and DELETE sends one only when given.
            when (endpoint.method) {
                HTTPMethod.GET -> requestBuilder.get()
                HTTPMethod.POST -> requestBuilder.post(body ?: emptyBody())
                HTTPMethod.PUT -> requestBuilder.put(body ?: emptyBody())
                HTTPMethod.DELETE -> if (body != null) requestBuilder.delete(body) else requestBuilder.delete()
                HTTPMethod.PATCH -> requestBuilder.patch(body ?: emptyBody())
            }
            val request = requestBuilder.build()

            // Elapsed time is taken with the wall clock and covers dispatcher queueing as well as
            // the network round trip.
            val startTime = System.currentTimeMillis()
            try {
                val response = okHttpClient.newCall(request).await()
                val duration = System.currentTimeMillis() - startTime
                // Error statuses also reach this branch, so the status_code tag is how 4xx and 5xx
                // replies are told apart in metrics.
                MetricsService.sendEvent(
                    MetricKeys.API_REQUEST_DURATION,
                    duration,
                    mapOf(
                        "endpoint" to endpoint.path,
                        "method" to endpoint.method.value,
                        "status_code" to response.code.toString()
                    )
                )
                response
            } catch (e: Exception) {
                val duration = System.currentTimeMillis() - startTime
                MetricsService.sendEvent(
                    MetricKeys.API_REQUEST_DURATION,
                    duration,
                    mapOf("status" to "failure", "endpoint" to endpoint.path)
                )
                Logger.log(
                    LogLevelEnum.ERROR,
                    "HTTPClient",
                    "Request failed: ${endpoint.method.value} ${endpoint.path} - ${e.message}"
                )
                SentryHelper.reportError(
                    e,
                    extras = mapOf(
                        "action" to "http_request",
                        "endpoint" to endpoint.path
                    )
                )
                // The original exception is rethrown after logging and reporting, so callers still
                // see the same failure type.
                throw e
            }
        }
    }

    /**
     * Inline and reified, so T's serializer is resolved at the call site. A null body throws
     * IOException. A non-success status throws HttpException carrying the body text, and a body
     * that fails to decode propagates the serialization exception.
     */
    suspend inline fun <reified T> request(
        endpoint: Endpoint,
        headers: List<HTTPHeader> = emptyList(),
        queryParams: Map<String, String> = emptyMap(),
        body: RequestBody? = null,
        fullUrl: String? = null
    ): T {
        val response = requestRaw(endpoint, headers, queryParams, body, fullUrl)
        // The body is read as a string before the status check so the error text can go into
        // HttpException.
        val responseBody = response.body?.string() ?: throw IOException("Empty response body")
        if (!response.isSuccessful) {
            Logger.log(LogLevelEnum.ERROR, "HTTPClient", "HTTP ${response.code}: $responseBody")
            throw HttpException(response.code, responseBody)
        }
        return json.decodeFromString<T>(responseBody)
    }

    suspend inline fun <reified B, reified T> requestWithJsonBody(
        endpoint: Endpoint,
        headers: List<HTTPHeader> = emptyList(),
        queryParams: Map<String, String> = emptyMap(),
        jsonBody: B,
        fullUrl: String? = null
    ): T {
        // Encoding goes through the shared json instance, so a B field declared as x: String? =
        // null is omitted, while a non-null field with a default value is still written.
        val bodyString = json.encodeToString(jsonBody)
        val requestBody = bodyString.toRequestBody("application/json".toMediaType())
        val response = requestRaw(endpoint, headers, queryParams, requestBody, fullUrl)
        val responseBody = response.body?.string() ?: throw IOException("Empty response body")
        if (!response.isSuccessful) {
            Logger.log(LogLevelEnum.ERROR, "HTTPClient", "HTTP ${response.code}: $responseBody")
            throw HttpException(response.code, responseBody)
        }
        return json.decodeFromString<T>(responseBody)
    }

    /**
     * On success, returns the body unread so the caller can consume it as a stream. On failure,
     * the body text (or "Unknown error" when there is none) goes into HttpException.
     */
    suspend fun requestBody(
        endpoint: Endpoint,
        headers: List<HTTPHeader> = emptyList(),
        queryParams: Map<String, String> = emptyMap(),
        body: RequestBody? = null,
        fullUrl: String? = null
    ): ResponseBody {
        val response = requestRaw(endpoint, headers, queryParams, body, fullUrl)
        if (!response.isSuccessful) {
            val errorText = response.body?.string() ?: "Unknown error"
            Logger.log(LogLevelEnum.ERROR, "HTTPClient", "HTTP ${response.code}: $errorText")
            throw HttpException(response.code, errorText)
        }
        return response.body ?: throw IOException("Empty response body")
    }

    /**
     * Builds a JSON RequestBody with the shared settings, for use with request, requestRaw or
     * requestBody.
     */
    inline fun <reified T> jsonBody(value: T): RequestBody {
        val bodyString = json.encodeToString(value)
        return bodyString.toRequestBody("application/json".toMediaType())
    }

    private fun appendQueryParams(baseUrl: String, queryParams: Map<String, String>): String {
        val nonEmptyParams = queryParams.filterValues { it != null }
        if (nonEmptyParams.isEmpty()) return baseUrl

        val queryString = nonEmptyParams.entries.joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
        }
        // Continue an existing query string instead of starting a second one
        val separator = if (baseUrl.contains("?")) "&" else "?"
        return "$baseUrl$separator$queryString"
    }

    private fun buildUrl(path: String, queryParams: Map<String, String>): String {
        val baseUrlWithPath = "$baseUrl$path"
        val nonEmptyParams = queryParams.filterValues { it != null }
        if (nonEmptyParams.isEmpty()) return baseUrlWithPath

        val queryString = nonEmptyParams.entries.joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
        }
        // This always starts the query with "?", so an endpoint path must not already contain a
        // query string.
        return "$baseUrlWithPath?$queryString"
    }

    private fun emptyBody(): RequestBody {
        // Zero-length body tagged as JSON, used only to satisfy OkHttp's body requirement for
        // POST, PUT and PATCH.
        return "".toRequestBody("application/json".toMediaType())
    }
}

/** Reads this response's body and decodes it with [HTTPClient.json]; a non-2xx status throws [HttpException]. */
internal inline fun <reified T> Response.toDecoded(): T {
    val responseBody = body?.string() ?: throw IOException("Empty response body")
    if (!isSuccessful) {
        Logger.log(LogLevelEnum.ERROR, "HTTPClient", "HTTP $code: $responseBody")
        throw HttpException(code, responseBody)
    }
    // Does the same checks as request but for a Response already obtained, for example from
    // requestRaw.
    return HTTPClient.json.decodeFromString<T>(responseBody)
}

/** Contextual serializer for `Any` values: JSON objects, arrays, strings, numbers, booleans. */
object AnySerializer : KSerializer<Any> {
    /**
     * Reusing JsonElement's descriptor and serializer means this works only with the Json format,
     * not other kotlinx formats.
     */
    override val descriptor = JsonElement.serializer().descriptor

    override fun serialize(encoder: Encoder, value: Any) =
        JsonElement.serializer().serialize(encoder, toJsonElement(value))

    /**
     * A JSON null maps to Kotlin null, which Any cannot hold, so JsonNull itself is returned
     * instead.
     */
    override fun deserialize(decoder: Decoder): Any =
        fromJsonElement(JsonElement.serializer().deserialize(decoder)) ?: JsonNull

    /**
     * Map keys are stringified and collections recurse, so mapOf(1 to listOf(true, 2.5)) encodes
     * as {"1":[true,2.5]}. Any other type is written as its toString() string.
     */
    private fun toJsonElement(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJsonElement(it.value) })
        is Iterable<*> -> JsonArray(value.map { toJsonElement(it) })
        is Array<*> -> JsonArray(value.map { toJsonElement(it) })
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }

    /**
     * Yields nested Maps and Lists whose entries may be null. An unquoted primitive is tried as a
     * boolean, then a Long, then a Double, and otherwise kept as raw text. So 42 decodes as Long
     * 42, 4.2 as Double 4.2, and the quoted "42" stays the String "42".
     */
    private fun fromJsonElement(element: JsonElement): Any? = when (element) {
        is JsonNull -> null
        is JsonObject -> element.mapValues { fromJsonElement(it.value) }
        is JsonArray -> element.map { fromJsonElement(it) }
        is JsonPrimitive -> if (element.isString) element.content
            else element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull ?: element.content
    }
}
