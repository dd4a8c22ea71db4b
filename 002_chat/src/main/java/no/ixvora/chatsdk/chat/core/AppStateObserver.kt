/*
 * Watches whole-process foreground and background transitions and keeps the chat connection and
 * SDK lifecycle flags in step with them. initialize must run first: it stores chatManager and
 * session from SDKDependencies and registers the observer on the main thread. Before that, both
 * references are null, so onStart's reconnect work returns early and onStop's session cleanup does
 * nothing. onStop records when the app went to the background; onStart reads that time to choose
 * between a forced and a conditional reconnect, then restarts polling and fetches messages. Each
 * transition also sends breadcrumbs and metrics.
 */
package no.ixvora.chatsdk.chat.core

import android.app.Application
import android.content.Context
import android.view.accessibility.AccessibilityManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no.ixvora.chatsdk.chat.core.metrics.MetricKeys
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager
import no.ixvora.chatsdk.chat.sdk.domain.KindlyConnectionState

class AppStateObserver: DefaultLifecycleObserver {

    private val tag = LoggerEnum("AppStateObserver")

    // Dependencies
    private var chatManager: ChatManager? = null
    private var session: Session? = null

    // Track last background time for forced reconnection threshold
    private var lastBackgroundDate: Date? = null
    /**
     * Threshold in milliseconds, compared strictly by shouldForceReconnection.
     */
    private val reconnectionThreshold: Long = 30_000L // 30 seconds

    private fun shouldForceReconnection(): Boolean {
        // If no onStop has happened yet, for example on the first foreground after launch, the
        // result is false and the normal reconnect path is used.
        val lastBackground = lastBackgroundDate ?: return false
        val diffMs = Date().time - lastBackground.time
        // For example, going to the background at 10_000 and returning at 40_000 gives a diff of
        // 30_000, which is not over the threshold, so the result is false; returning at 40_001
        // gives true.
        return diffMs > reconnectionThreshold
    }

    suspend fun initialize(application: Application) {
        // Store dependencies for later use
        chatManager = SDKDependencies.chatManager
        session = SDKDependencies.session

        // Register with ProcessLifecycleOwner on the main thread
        withContext(Dispatchers.Main) {
            // Lifecycle observers must be added on the main thread. A newly added observer is
            // brought up to the process's current state, so onStart can fire right after
            // registration if the app is already in the foreground.
            ProcessLifecycleOwner.get().lifecycle.addObserver(this@AppStateObserver)
            Logger.log(tag, "AppStateObserver initialized with ProcessLifecycleOwner")
        }
    }

    // MARK: - DefaultLifecycleObserver Implementation

    override fun onStart(owner: LifecycleOwner) {
        Logger.log(tag, "App did enter foreground")
        SentryHelper.addBreadcrumb(
            "lifecycle",
            "App entered foreground",
            null
        )

        // Update SDK lifecycle state
        LifecycleVars.appInBackground = false

        // MARK: - Metrics: App foreground event
        if (MetricsService.shouldTrackAppLifecycle()) {
            MetricsService.sendEvent(
                MetricKeys.APP_LIFECYCLE,
                0L,
                mapOf("event_type" to "foreground")
            )
        }

        // MARK: - Metrics: Memory usage gauge on foreground
        val runtime = Runtime.getRuntime()
        // Bytes of JVM heap currently in use: the allocated heap minus its free part.
        val usedMemory = runtime.totalMemory() - runtime.freeMemory()
        MetricsService.sendGaugeMetric(
            MetricKeys.PERFORMANCE_MEMORY_USAGE,
            usedMemory,
            mapOf("event" to "foreground")
        )

        // MARK: - Metrics: Accessibility feature usage (screen reader detection)
        val accessibilityManager = try {
            // The safe cast gives null for an unexpected service type, and any exception is
            // swallowed, so this metric can never abort onStart.
            SDKDependencies.application.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        } catch (e: Exception) {
            null
        }
        // Touch exploration is used as the signal for an active screen reader; nothing is sent
        // when it is off.
        if (accessibilityManager != null && accessibilityManager.isTouchExplorationEnabled) {
            MetricsService.sendEvent(
                MetricKeys.ACCESSIBILITY_EVENT,
                0L,
                mapOf(
                    "feature" to "screen_reader",
                    "enabled" to "true"
                )
            )
        }

        // MARK: - Metrics: Render lag baseline
        MetricsService.sendGaugeMetric(
            MetricKeys.PERFORMANCE_RENDER_LAG,
            0L,
            mapOf("event" to "foreground_baseline")
        )

        // Perform reconnection logic
        CoroutineScope(Dispatchers.IO).launch {
            // This work runs in a fresh IO scope that is not tied to any lifecycle. It exits if
            // initialize has not stored a manager.
            val manager = chatManager ?: return@launch

            // Re-enable auto reconnect
            manager.reenableAutoReconnect()

            // Handle reconnection
            if (shouldForceReconnection()) {
                // A long background period skips the needs-reconnect check and always rebuilds the
                // socket.
                Logger.log(tag, "Background duration exceeded threshold, forcing socket reconnection")
                manager.forceReconnection()
            } else {
                // Normal reconnection - check and connect only if needed
                manager.reconnectIfNeeded()
            }

            // Restart polling and fetch messages if connected
            session?.let { currentSession ->
                currentSession.restartPollingIfNeeded()
                // The connection state is read once, after the reconnect call returns. If it is
                // not CONNECTED at that moment, the latest messages are not fetched on this
                // foreground.
                if (currentSession.connectionState.value == KindlyConnectionState.CONNECTED) {
                    manager.fetchAndAddLatestMessages()
                }
            }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        Logger.log(tag, "App did enter background")
        SentryHelper.addBreadcrumb(
            "lifecycle",
            "App entered background",
            null
        )

        // Update SDK lifecycle state
        LifecycleVars.appInBackground = true

        // Track when we entered background
        val date = Date()
        // The field feeds shouldForceReconnection; the LifecycleVars copy holds the same instant
        // as epoch milliseconds.
        lastBackgroundDate = date
        LifecycleVars.lastBackgroundDateMs = date.time

        // MARK: - Metrics: App background event
        if (MetricsService.shouldTrackAppLifecycle()) {
            MetricsService.sendEvent(
                MetricKeys.APP_LIFECYCLE,
                0L,
                mapOf("event_type" to "background"),
                true
            )
        }

        // Clear typing indicator
        if (SDKDependencies.isChatViewModelInitialized()) {
            // chatViewModel is touched only after its initialization check passes.
            SDKDependencies.chatViewModel.clearTypingIndicator()
        }

        // Clean up session
        session?.cleanup()
    }

    // Remaining lifecycle callbacks delegate to the defaults
    override fun onCreate(owner: LifecycleOwner) {
        // These overrides only forward to the interface defaults and add no behaviour.
        super.onCreate(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }
}
