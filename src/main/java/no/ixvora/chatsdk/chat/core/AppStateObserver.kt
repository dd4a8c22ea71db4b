/*
 * Ties the chat connection to whole-process foreground and background transitions. initialize
 * pulls ChatManager and Session from the SDK's isolated Koin container and then registers with
 * ProcessLifecycleOwner, so callbacks that come before those fields are set only log, add
 * breadcrumbs and send metrics. onStop stamps lastBackgroundDate and cleans up the session. The
 * next onStart reads that stamp to pick a forced reconnection or reconnectIfNeeded, then restarts
 * polling and fetches the latest messages when connected.
 */
package no.ixvora.chatsdk.chat.core

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no.ixvora.chatsdk.chat.getIsolatedKoin
import no.ixvora.chatsdk.chat.core.metrics.MetricKeys
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager
import no.ixvora.chatsdk.chat.sdk.domain.KindlyConnectionState
import org.koin.core.component.KoinComponent

internal class AppStateObserver : DefaultLifecycleObserver, KoinComponent {
    private val tag = LoggerEnum(AppStateObserver::class.java.simpleName)
    private lateinit var  chatManager: ChatManager
    private lateinit var session: Session
    private var lastBackgroundDate: Date? = null
    
    /**
     * Milliseconds, so 30 seconds; the check below uses a strict greater-than, so a background of
     * exactly 30_000 ms does not force a reconnection.
     */
    private val reconnectionThreshold: Long = 30_000

    /**
     * Null until the first onStop, so the first foreground after launch never forces a
     * reconnection. Example: stopped at 1_000 and started at 46_000 gives 45_000 > 30_000 and
     * returns true, while starting at 11_000 gives 10_000 and returns false.
     */
    private fun shouldForceReconnection(): Boolean {
        val lastBackgroundDate = lastBackgroundDate ?: return false
        val backgroundTime = Date().time - lastBackgroundDate.time
        return backgroundTime > reconnectionThreshold
    }
    
    suspend fun initialize(application: Application) {
        val context = MyIsolatedKoinContext
        chatManager = getIsolatedKoin(context).get()
        session = getIsolatedKoin(context).get()
        // Lifecycle observers must be added on the main thread; if the process is already started,
        // registering replays onStart at once, and because the fields are assigned above, that
        // replay can already reconnect.
        withContext(Dispatchers.Main) {
            ProcessLifecycleOwner.get().lifecycle.addObserver(this@AppStateObserver)
            Logger.log(tag,"AppStateObserver initialized with ProcessLifecycleOwner")
        }
    }
    
    override fun onStart(owner: LifecycleOwner) {
        Logger.log(tag,"App did enter foreground")
        // Only set after a real background period, so a cold start leaves the resume time
        // untouched.
        if (lastBackgroundDate != null) LifecycleVars.resumedFromBackgroundAt = System.currentTimeMillis()
        SentryHelper.addBreadcrumb("lifecycle", "App entered foreground", null)
        
        // Track app lifecycle event - only if enabled
        if (MetricsService.shouldTrackAppLifecycle()) {
            MetricsService.sendEvent(
                MetricKeys.APP_LIFECYCLE,
                labels = mapOf("event_type" to "foreground")
            )
        }

        // Runs on an IO coroutine, so onStart returns without waiting for reconnection or
        // fetching, and lastBackgroundDate is read here off the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            if (::chatManager.isInitialized) {
                // Always re-enable auto-reconnection when app enters foreground
                chatManager.reenableAutoReconnect()
                
                // Check if we should force a fresh reconnection due to long background period
                if (shouldForceReconnection()) {
                    Logger.log(tag,"Background duration exceeded threshold, forcing socket reconnection")
                    chatManager.forceReconnection()
                } else {
                    chatManager.reconnectIfNeeded()
                }
                
                if (::session.isInitialized) {
                    session.restartPollingIfNeeded()
                    // Read after the reconnect calls, and messages are fetched only when the state
                    // is CONNECTED at that moment.
                    if (session.connectionState.value == KindlyConnectionState.CONNECTED) {
                        chatManager.fetchAndAddLatestMessages()
                    }
                }
            }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        Logger.log(tag,"App did enter background");
        SentryHelper.addBreadcrumb("lifecycle", "App entered background", null)
        
        // Stamped on every stop and never cleared, so each foreground is measured against the most
        // recent stop.
        lastBackgroundDate = Date()
        
        // Track app lifecycle event - only if enabled
        if (MetricsService.shouldTrackAppLifecycle()) {
            MetricsService.sendEvent(
                MetricKeys.APP_LIFECYCLE,
                labels = mapOf("event_type" to "background")
            )
        }

        if (::session.isInitialized) {
            session.cleanup()
        }
    }
}
