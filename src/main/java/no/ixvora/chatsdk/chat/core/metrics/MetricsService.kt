/*
 * Sends app usage metrics as OTLP JSON over HTTP from a single process-wide object. initialize
 * must run first: it stores the application context, resolves the endpoint URL and bearer token,
 * and collects a shared map of universal labels. Until that succeeds and setEnabled(true) is
 * called, sendEvent and sendGaugeMetric drop every metric. The public track helpers build label
 * maps and call one of those two methods, which move to an IO coroutine, merge the universal
 * labels with the caller's, and hand off to sendToOTLP or sendGaugeToOTLP. Those build one JSON
 * payload per data point and post it asynchronously, logging failures only; the chat, bot key and
 * bot name setters rewrite the shared labels so later metrics carry the new values.
 */
package no.ixvora.chatsdk.chat.core.metrics

import no.ixvora.chatsdk.chat.core.Utils
import android.content.Context
import android.os.Build
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.config.Config
import no.ixvora.chatsdk.chat.core.config.RuntimeEnvironment
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.store.LocalDataStore
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

object MetricsService {
    
    private const val TAG = "MetricsService"

    // MARK: - Configuration
    // Endpoint and bearer token resolved via Config (RuntimeEnvironment-driven).
    private lateinit var otlpURL: String
    /**
     * Both values are assigned in initialize before the placeholder check, so they are set even
     * when that check leaves the service uninitialized.
     */
    private lateinit var bearerToken: String
    
    // MARK: - OkHttp Client
    
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .build()
    
    // MARK: - MetricsService State
    
    internal lateinit var universalLabels: MutableMap<String, String>
    /**
     * Starts false, so even after initialize no metric is sent through sendEvent or
     * sendGaugeMetric until setEnabled(true) is called.
     */
    @Volatile private var isEnabled = false
    /**
     * Set only at the end of a successful initialize; the public setters and both send methods
     * check it before doing anything.
     */
    @Volatile private var isInitialized = false

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope, so later sends can
     * still launch; Dispatchers.IO keeps label copying and JSON building off the caller's thread.
     */
    private val metricsScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Last screen passed to trackScreenView, used as the fallback previous_screen and as the
     * screen for trackCurrentScreenTap; null until the first screen view.
     */
    @Volatile private var currentScreen: String? = null
    /// Bot identity, attached as universal labels on every metric.
    @Volatile internal var botKey: String = "unknown"
    @Volatile internal var botName: String = "unknown"
    /**
     * Only stored by setTrackAppLifecycle and read back by shouldTrackAppLifecycle; nothing in
     * this object sends metrics based on it.
     */
    @Volatile private var trackAppLifecycleMetrics = false
    
    /**
     * Holds the application context rather than the one passed in, so this long-lived object does
     * not keep an Activity alive.
     */
    private lateinit var context: Context

    /**
     * Whether verbose metric logging is on. Metric lines dominate SDK debug output,
     * so they are switched off.
     */
    private fun isDebugLoggingEnabled(): Boolean {
        // Verbose logging disabled.
        return false
    }

    /**
     * Forwards to Logger only when isDebugLoggingEnabled returns true; while it returns false
     * every call does nothing, although callers still build the message string.
     */
    private fun debugLog(message: String, level: LogLevelEnum = LogLevelEnum.VERBOSE) {
        if (!isDebugLoggingEnabled()) return
        Logger.log(level, TAG, message)
    }

    // MARK: - Universal Labels Collection

    
    private fun collectUniversalMetadata(): MutableMap<String, String> {
        // The outer try returns a reduced four-label map if building the full map throws; the
        // inner tries already turn version and device-id failures into "unknown", so the fallback
        // covers any other failure.
        return try {
            // Host app version.
            val hostAppVersion: String = try {
                // Flags 0 requests only the basic package info, which is enough for the version
                // name and code.
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                val versionName = pInfo.versionName ?: "unknown"
                // longVersionCode exists from API 28 (P); older devices read the deprecated int
                // versionCode. Example: versionName 2.3 with code 41 gives "2.3 (41)".
                val versionCode = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
                    pInfo.longVersionCode.toString() else @Suppress("DEPRECATION") pInfo.versionCode.toString()
                "$versionName ($versionCode)"
            } catch (e: Exception) { "unknown" }

            // Persistent device id, stored in LocalDataStore.
            val deviceId: String = try {
                // Any failure reading or creating the id yields "unknown" instead of aborting
                // label collection.
                LocalDataStore(context).getOrCreatePersistentDeviceId()
            } catch (e: Exception) { "unknown" }

            // chat_id starts as the placeholder no-chat until setChatId replaces it; bot_key and
            // bot_name copy the fields' values at this moment.
            val labels = mutableMapOf(
                "platform" to "android",
                "device_id" to deviceId,
                "sdk_version" to "1.0.132-beta",
                "host_app_version" to hostAppVersion,
                "device_brand" to Build.MANUFACTURER,
                "device_model" to Build.MODEL,
                "os_version" to Build.VERSION.RELEASE,
                "chat_id" to "no-chat",
                "bot_key" to botKey,
                "bot_name" to botName
            )
            debugLog("📊 [MetricsService] HOST APP VERSION: $hostAppVersion")
            debugLog("📊 [MetricsService] SDK VERSION: 1.0.132-beta")
            debugLog("📊 [MetricsService] Universal metadata collected: $labels")
            labels
        } catch (e: Exception) {
            val fallback = mutableMapOf(
                "platform" to "android",
                "chat_id" to "no-chat",
                "bot_key" to botKey,
                "bot_name" to botName
            )
            debugLog("📊 [MetricsService] ⚠️ Fallback metadata used: $fallback")
            fallback
        }
    }
    
    // MARK: - OTLP Direct HTTP
    
    internal fun sendToOTLP(metric: String, value: Long, labels: Map<String, String>, allowInBackground: Boolean = false) {
        // Skip while the app is backgrounded unless explicitly allowed (same as sendGaugeToOTLP).
        if (Utils.isAppInBackground(context) && !allowInBackground) {
            debugLog("📊 [MetricsService] ⏸️ Skipped (app backgrounded): $metric")
            return
        }
        
        // Everything from JSON building through enqueue sits in this try, so a bad label or an
        // invalid URL rejected by Request.Builder is logged and dropped rather than thrown into
        // the coroutine.
        try {
            // Create OTLP JSON
            val timeUnixNano = System.currentTimeMillis() * 1_000_000 // Convert to nanoseconds
            
            // Build attributes array
            val attributesArray = JSONArray()
            // Each label becomes an OTLP key/value attribute with a stringValue, so all label
            // values travel as strings.
            labels.forEach { (key, value) ->
                attributesArray.put(JSONObject().apply {
                    put("key", key)
                    put("value", JSONObject().apply {
                        put("stringValue", value)
                    })
                })
            }
            
            // Build OTLP structure
            val otlpMetrics = JSONObject().apply {
                // The payload nests one resource, one scope and one metric holding a single data
                // point, so each call posts exactly one value.
                put("resourceMetrics", JSONArray().apply {
                    put(JSONObject().apply {
                        put("resource", JSONObject().apply {
                            put("attributes", JSONArray().apply {
                                put(JSONObject().apply {
                                    put("key", "service.name")
                                    put("value", JSONObject().apply {
                                        put("stringValue", "kindly-android-sdk")
                                    })
                                })
                            })
                        })
                        put("scopeMetrics", JSONArray().apply {
                            put(JSONObject().apply {
                                put("scope", JSONObject().apply {
                                    put("name", "kindly-sdk")
                                    put("version", "1.0.0")
                                })
                                put("metrics", JSONArray().apply {
                                    put(JSONObject().apply {
                                        put("name", metric)
                                        put("unit", "1")
                                        // A sum metric: value is this call's increment, which is 1
                                        // by default when it comes from sendEvent.
                                        put("sum", JSONObject().apply {
                                            put("dataPoints", JSONArray().apply {
                                                put(JSONObject().apply {
                                                    // OTLP JSON carries 64-bit integers as strings, so
                                                    // both the value and the timestamp go out via
                                                    // toString(). Example: 1_000 ms becomes
                                                    // 1_000_000_000 ns.
                                                    put("asInt", value.toString())
                                                    put("timeUnixNano", timeUnixNano.toString())
                                                    put("attributes", attributesArray)
                                                })
                                            })
                                            // OTLP's delta temporality value.
                                            put("aggregationTemporality", 1)
                                            // isMonotonic true marks the sum as a counter that
                                            // only increases.
                                            put("isMonotonic", true)
                                        })
                                    })
                                })
                            })
                        })
                    })
                })
            }
            
            // Every request carries the bearer token in the Authorization header; the body is the
            // payload serialized once as JSON.
            val request = Request.Builder()
                .url(otlpURL)
                .post(otlpMetrics.toString().toRequestBody("application/json".toMediaType()))
                .addHeader("Authorization", "Bearer $bearerToken")
                .build()
            

            debugLog("📊 [MetricsService] 🌐 HTTP POST to OTLP: $metric | URL: $otlpURL")
            
            // enqueue returns at once and runs the call on OkHttp's own threads, so the IO
            // coroutine does not wait for the network; the client's timeouts cap it at 5 s per
            // phase and 10 s overall.
            client.newCall(request).enqueue(object : Callback {
                // Failures, timeouts included, are only logged; the metric is not retried.
                override fun onFailure(call: Call, e: IOException) {
                    debugLog("📊 [MetricsService] ❌ OTLP Error: ${e.message}")
                }
                
                override fun onResponse(call: Call, response: Response) {
                    debugLog("📊 [MetricsService] ✅ OTLP Response: ${response.code}")
                    // Closing the response releases its connection for reuse; the body is never
                    // read.
                    response.close()
                }
            })
            
        } catch (e: Exception) {
            debugLog("📊 [MetricsService] ❌ Exception in sendToOTLP: ${e.message}")
        }
    }
    
    // MARK: - OTLP Gauge Metric Send
    
    /**
     * Sends gauge metric to OTLP backend (for tracking current values like session duration)
     */
    internal fun sendGaugeToOTLP(metric: String, value: Long, labels: Map<String, String>, allowInBackground: Boolean = false) {
        // Skip while the app is backgrounded unless explicitly allowed.
        if (Utils.isAppInBackground(context) && !allowInBackground) {
            debugLog("📊 [MetricsService] ⏸️ Skipped gauge (app backgrounded): $metric")
            return
        }
        
        try {
            // Same conversion as the counter path: milliseconds times 1_000_000 gives nanoseconds.
            val timeUnixNano = System.currentTimeMillis() * 1_000_000
            
            // Build attributes array
            val attributesArray = JSONArray()
            labels.forEach { (key, value) ->
                attributesArray.put(JSONObject().apply {
                    put("key", key)
                    put("value", JSONObject().apply {
                        put("stringValue", value)
                    })
                })
            }
            
            // Build OTLP structure for gauge
            val otlpMetrics = JSONObject().apply {
                put("resourceMetrics", JSONArray().apply {
                    put(JSONObject().apply {
                        put("resource", JSONObject().apply {
                            put("attributes", JSONArray().apply {
                                put(JSONObject().apply {
                                    put("key", "service.name")
                                    put("value", JSONObject().apply {
                                        put("stringValue", "kindly-android-sdk")
                                    })
                                })
                            })
                        })
                        put("scopeMetrics", JSONArray().apply {
                            put(JSONObject().apply {
                                put("scope", JSONObject().apply {
                                    put("name", "kindly-sdk")
                                    put("version", "1.0.0")
                                })
                                put("metrics", JSONArray().apply {
                                    put(JSONObject().apply {
                                        put("name", metric)
                                        // Unit s marks the value as seconds, matching the session
                                        // duration sent by trackSessionEnd; the gauge carries no
                                        // temporality or monotonic flag because it reports a
                                        // current value, not an increment.
                                        put("unit", "s")
                                        // GAUGE instead of SUM!
                                        put("gauge", JSONObject().apply {
                                            put("dataPoints", JSONArray().apply {
                                                put(JSONObject().apply {
                                                    put("asInt", value.toString())
                                                    put("timeUnixNano", timeUnixNano.toString())
                                                    put("attributes", attributesArray)
                                                })
                                            })
                                        })
                                    })
                                })
                            })
                        })
                    })
                })
            }
            
            // Same endpoint, header and asynchronous posting as sendToOTLP; only the metric body
            // differs.
            val request = Request.Builder()
                .url(otlpURL)
                .post(otlpMetrics.toString().toRequestBody("application/json".toMediaType()))
                .addHeader("Authorization", "Bearer $bearerToken")
                .build()
            
            debugLog("📊 [MetricsService] 🌐 HTTP POST GAUGE to OTLP: $metric | URL: $otlpURL")
            
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    debugLog("📊 [MetricsService] ❌ OTLP Gauge Error: ${e.message}")
                }
                
                override fun onResponse(call: Call, response: Response) {
                    debugLog("📊 [MetricsService] ✅ OTLP Gauge Response: ${response.code}")
                    // Closing releases the connection even though the response body is ignored.
                    response.close()
                }
            })
            
        } catch (e: Exception) {
            debugLog("📊 [MetricsService] ❌ Exception in sendGaugeToOTLP: ${e.message}")
        }
    }

    
    // MARK: - Prod MetricsService Interface
    
    fun initialize(context: Context) {
        // Check initialized FIRST (thread-safe)
        if (isInitialized) return
        
        // Initialize with double-check pattern
        synchronized(this) {
            // Second check inside the lock: two threads that both passed the unlocked check still
            // run initialization only once.
            if (isInitialized) return
            
            try {
                this.context = context.applicationContext
                // Resolve endpoint + token from Config (env + custom override).
                val env = RuntimeEnvironment.current()
                val override = RuntimeEnvironment.customOverride()
                otlpURL = Config.otlpUrl(env, override)
                // isCustom is true whenever a custom override exists, so the token is chosen for
                // the override rather than the plain environment.
                bearerToken = Config.otlpBearerToken(env, isCustom = override != null)
                // Token is a build-time placeholder — disable metrics and report it through Logger.
                if (bearerToken.startsWith("__KINDLY_PLACEHOLDER_")) {
                    Logger.log(LogLevelEnum.INFO, TAG, "OTLP bearer token is a build-time placeholder — metrics disabled (no secrets injected). See android-source/.env.example to enable locally.")
                    // Returning here leaves isInitialized false, so every later call is skipped
                    // and a later initialize repeats the resolution.
                    return
                }
                
                // Collect metadata
                universalLabels = collectUniversalMetadata()
                
                // Set only after the labels exist, and the flag is volatile, so code that sees it
                // true can read universalLabels.
                isInitialized = true
                debugLog("MetricsService initialized successfully")
            } catch (e: Exception) {
                // An exception also leaves isInitialized false, so initialize can be called again.
                Logger.log(LogLevelEnum.ERROR, TAG, "Failed to initialize MetricsService: ${e.message}")
            }
        }
    }
    

    fun setEnabled(enabled: Boolean) {
        // Ignored before initialization, so setEnabled(true) called too early leaves metrics off
        // until it is called again afterwards.
        if (!isInitialized) return
        isEnabled = enabled
        val status = if (enabled) "ENABLED" else "DISABLED"
        debugLog("📊 [MetricsService] Metrics $status")
    }
    
    /// Set chat ID label attached to every metric
    fun setChatId(chatId: String) {
        if (!isInitialized) return
        
        try {
            // The label change runs later on the metrics scope, so a metric sent right after this
            // call may still carry the old chat_id.
            metricsScope.launch {
                universalLabels["chat_id"] = chatId
                debugLog("📊 [MetricsService] Chat ID set: $chatId")
            }
        } catch (e: Exception) {
            // Silent failure
        }
    }

    /// Set bot key label attached to every metric
    fun setBotKey(key: String) {
        if (!isInitialized) return
        try {
            metricsScope.launch {
                // Both the field and the shared label map change together, keeping them in
                // agreement.
                botKey = key
                universalLabels["bot_key"] = key
                debugLog("📊 [MetricsService] Bot Key set: $key")
            }
        } catch (e: Exception) {}
    }

    /// Set bot name label attached to every metric
    fun setBotName(name: String) {
        if (!isInitialized) return
        try {
            metricsScope.launch {
                // Same pattern as setBotKey: field and label map are updated together on the
                // metrics scope.
                botName = name
                universalLabels["bot_name"] = name
                debugLog("📊 [MetricsService] Bot Name set: $name")
            }
        } catch (e: Exception) {}
    }
    
    /// Enable/disable app lifecycle metrics
    fun setTrackAppLifecycle(enabled: Boolean) {
        if (!isInitialized) return
        
        try {
            // Only stores the flag; no metric is sent here.
            trackAppLifecycleMetrics = enabled
            debugLog("📊 [MetricsService] App lifecycle tracking " + (if (enabled) "ENABLED" else "DISABLED"))
        } catch (e: Exception) {
            // Silent failure
        }
    }
    
    /// Check if app lifecycle tracking is enabled
    fun shouldTrackAppLifecycle(): Boolean {
        // Readable even before initialization; returns false until setTrackAppLifecycle(true) runs
        // after initialize.
        return trackAppLifecycleMetrics
    }
    
    /// Send a counter metric; only MetricKeys are accepted, e.g.
    /// sendEvent(MetricKeys.CHAT_MESSAGE, 1, labels)
    fun sendEvent(metric: MetricKeys, value: Long = 1, labels: Map<String, String> = emptyMap(), allowInBackground: Boolean = false) {
        // Both flags must be true; the check runs on the caller's thread, so skipped metrics never
        // start a coroutine.
        if (!isInitialized || !isEnabled) {
            val status = if (!isInitialized) "not initialized" else "disabled"
            debugLog("📊 [MetricsService] ⚠️ Metric SKIPPED (${status}): ${metric.value}")
            return
        }

        metricsScope.launch {
            try {
                // Copies the shared labels, then lays the caller's labels on top, so a caller key
                // replaces the universal value for this metric only. Example: universal
                // chat_id=no-chat plus labels chat_id=42 sends chat_id=42.
                val allLabels = universalLabels.toMutableMap()
                allLabels.putAll(labels)

                if (isDebugLoggingEnabled()) {
                    val labelsStr = if (labels.isEmpty()) "none" else labels.entries.joinToString(", ") { "${it.key}=${it.value}" }
                    debugLog("📊 [MetricsService] Sending: ${metric.value} = $value | labels: $labelsStr")
                }

                // allowInBackground is passed through so sendToOTLP can still skip the send while
                // the app is backgrounded.
                sendToOTLP(metric.value, value, allLabels, allowInBackground)

            } catch (e: Exception) {
                debugLog("📊 [MetricsService] ❌ Error sending metric: ${e.message}")
            }
        }
    }

    /// Send a gauge metric with strict key enforcement.
    fun sendGaugeMetric(metric: MetricKeys, value: Long, labels: Map<String, String> = emptyMap(), allowInBackground: Boolean = false) {
        if (!isInitialized || !isEnabled) {
            val status = if (!isInitialized) "not initialized" else "disabled"
            debugLog("📊 [MetricsService] ⚠️ Gauge metric SKIPPED ($status): ${metric.value}")
            return
        }

        metricsScope.launch {
            try {
                // Same merge as sendEvent: caller labels override universal ones for this metric
                // only.
                val allLabels = universalLabels.toMutableMap()
                allLabels.putAll(labels)

                if (isDebugLoggingEnabled()) {
                    val labelsStr = if (labels.isEmpty()) "none" else labels.entries.joinToString(", ") { "${it.key}=${it.value}" }
                    debugLog("📊 [MetricsService] Sending GAUGE: ${metric.value} = $value | labels: $labelsStr")
                }

                // The gauge path also receives allowInBackground and applies the same background
                // check.
                sendGaugeToOTLP(metric.value, value, allLabels, allowInBackground)

            } catch (e: Exception) {
                debugLog("📊 [MetricsService] ❌ Error sending gauge metric: ${e.message}")
            }
        }
    }
    
    // MARK: - Universal Convenience Methods
    
    fun sendDeviceInfo() {
        // Three separate counter metrics, each with value 1 and its own info_type label; the
        // device details themselves travel in the universal labels.
        sendEvent(MetricKeys.DEVICE_INFO, labels = mapOf("info_type" to "device"))
        sendEvent(MetricKeys.APP_VERSION, labels = mapOf("info_type" to "app"))
        sendEvent(MetricKeys.DEVICE_METADATA, labels = mapOf("info_type" to "metadata"))
    }

    fun trackButtonClick(buttonId: String, screen: String) {
        sendEvent(MetricKeys.UI_BUTTON_CLICKED, labels = mapOf("button_id" to buttonId, "screen" to screen))
    }

    fun trackScreenView(screenName: String, previousScreen: String? = null, duration: Int? = null) {
        val labels = mutableMapOf<String, String>()
        // An explicit previousScreen wins over the tracked currentScreen; with neither, the
        // previous_screen label is left out.
        labels["screen_name"] = screenName
        (previousScreen ?: currentScreen)?.let { labels["previous_screen"] = it }
        // duration only appears as a label; the metric value stays at the default of 1.
        duration?.let { labels["duration_seconds"] = it.toString() }
        sendEvent(MetricKeys.NAVIGATION_SCREEN_VIEWED, labels = labels)
        // Updated after sending, so the next view reports this screen as its previous_screen.
        // Example: viewing A then B sends previous_screen=A with B.
        currentScreen = screenName
    }
    
    fun trackScroll(screenName: String, direction: String) {
        sendEvent(MetricKeys.CHAT_SCROLLED, labels = mapOf("screen_name" to screenName, "direction" to direction))
    }

    /// Raw tap on a screen. Sampled at 1/20 per tap.
    fun trackScreenTap(screenName: String, x: Float, y: Float, screenWidth: Int, screenHeight: Int) {
        // nextInt(20) yields 0 to 19, so only a draw of 0, about one tap in twenty, is sent.
        if (Random.nextInt(20) != 0) return
        // Coordinates are truncated toward zero to whole pixels, so 123.9 becomes "123".
        sendEvent(MetricKeys.UI_SCREEN_TAPPED, labels = mapOf(
            "screen_name" to screenName,
            "x" to x.toInt().toString(),
            "y" to y.toInt().toString(),
            "screen_width" to screenWidth.toString(),
            "screen_height" to screenHeight.toString()
        ))
    }

    /// Raw tap on whatever screen is currently active. Sampled at 1/20.
    fun trackCurrentScreenTap(x: Float, y: Float, screenWidth: Int, screenHeight: Int) {
        // No tap is recorded until trackScreenView has set a screen; sampling then happens in
        // trackScreenTap.
        val screenName = currentScreen ?: return
        trackScreenTap(screenName, x, y, screenWidth, screenHeight)
    }
    
    fun trackSocketStatus(status: String, reconnectAttempt: Int = 0) {
        // reconnect_attempt is always present, "0" by default.
        sendEvent(MetricKeys.SOCKET_STATUS_CHANGED, labels = mapOf("status" to status, "reconnect_attempt" to reconnectAttempt.toString()))
    }

    fun trackChatMessage(direction: String, messageType: String, sender: String? = null) {
        val labels = mutableMapOf<String, String>()
        labels["direction"] = direction
        labels["message_type"] = messageType
        // sender is added only when non-null, so an absent sender leaves no empty label.
        sender?.let { labels["sender"] = it }
        sendEvent(MetricKeys.CHAT_MESSAGE, labels = labels)
    }

    fun trackSessionStart() {
        sendEvent(MetricKeys.SESSION_LIFECYCLE, labels = mapOf("action" to "started"))
    }

    fun trackSessionEnd(reason: String, duration: Int) {
        // Session end sends two metrics: a counter with action=ended, then a gauge whose value is
        // the duration.
        sendEvent(MetricKeys.SESSION_LIFECYCLE, labels = mapOf("action" to "ended", "end_reason" to reason))
        // duration is widened to Long for the gauge and also labelled with the same end_reason as
        // the counter.
        sendGaugeMetric(MetricKeys.SESSION_DURATION, duration.toLong(), labels = mapOf("end_reason" to reason))
    }

    fun trackAPIRequest(endpoint: String, method: String, statusCode: Int) {
        // statusCode travels as a label string, so each distinct code forms its own label value.
        sendEvent(MetricKeys.API_REQUEST, labels = mapOf("endpoint" to endpoint, "method" to method, "status_code" to statusCode.toString()))
    }

    fun trackError(errorType: String, errorCode: String? = null, screen: String? = null) {
        val labels = mutableMapOf<String, String>()
        labels["error_type"] = errorType
        // Optional fields are added only when non-null, so missing values leave no empty labels.
        errorCode?.let { labels["error_code"] = it }
        screen?.let { labels["screen"] = it }
        sendEvent(MetricKeys.ERROR_OCCURRED, labels = labels)
    }

    fun trackCustomEvent(eventType: String, category: String? = null, action: String? = null, detail: String? = null) {
        val labels = mutableMapOf<String, String>()
        labels["event_type"] = eventType
        // Each optional argument maps to its own event_ label and is omitted when null.
        category?.let { labels["event_category"] = it }
        action?.let { labels["event_action"] = it }
        detail?.let { labels["event_detail"] = it }
        sendEvent(MetricKeys.EVENT_CUSTOM, labels = labels)
    }
    
    
}
