/*
 * Hosts the chat SDK's Compose UI in one activity and ties its lifecycle to shared state in
 * LifecycleVars. Creation registers the activity, finishes without composing when ChatKindlySDK is
 * not initialized, and otherwise renders MainScreen under KindlyTheme while an effect keeps the
 * status bar color and icon contrast matched to the theme's header color. Each resume keeps the
 * activity when a connect request is pending, and otherwise finishes it once a cancellation is in
 * progress or the chat has ended. The first composing creation in a process also installs an
 * uncaught exception handler that logs, reports, flushes and forwards.
 */
package no.ixvora.chatsdk.chat.presentation

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat
import kotlin.math.abs
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.presentation.mainscreen.MainScreen
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor
import no.ixvora.chatsdk.chat.presentation.theme.KindlyTheme
import no.ixvora.chatsdk.chat.presentation.theme.ThemeManager
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars

private const val TAG = "ChatSDKActivity"

/**
 * Upper bound passed to SentryHelper.flushEvents in the crash handler, so sending the report holds
 * up forwarding the exception by at most three seconds.
 */
private const val CRASH_FLUSH_TIMEOUT_MS = 3_000L

// The handler is installed once per process, so recreated activities do not wrap it again.
@Volatile
private var crashHandlerInstalled = false

class ChatSDKActivity : ComponentActivity() {

    /**
     * Set on the first run of the status bar effect so originalStatusBarColor captures the
     * window's color only once, before any header color overwrites it; later header changes leave
     * it untouched.
     */
    private var hasSetStatusBarColor = false
    /**
     * Stays null until the first header color is applied.
     */
    private var originalStatusBarColor: Int? = null

    /**
     * Uses only the RGB bytes of an ARGB int, ignoring alpha, weighted by luma coefficients; e.g.
     * 0xFF336699 gives (51*0.299 + 102*0.587 + 153*0.114)/255 ≈ 0.36, so it counts as dark. A
     * brightness of exactly 0.5 also counts as dark.
     */
    private fun isColorLight(color: Int): Boolean {
        val red = (color shr 16) and 0xFF
        val green = (color shr 8) and 0xFF
        val blue = color and 0xFF
        
        val brightness = (red * 0.299 + green * 0.587 + blue * 0.114) / 255.0
        return brightness > 0.5
    }

    private fun isLikelySystemDefaultColor(color: Int): Boolean {
        val red = (color shr 16) and 0xFF
        val green = (color shr 8) and 0xFF
        val blue = color and 0xFF
        val alpha = (color shr 24) and 0xFF

        if (color == 0xFF000000.toInt() || color == 0xFFFFFFFF.toInt() || color == 0x00000000) {
            return true
        }

        val isPurple = blue > 200 && red < 100 && green > 100 && green < 200
        val isBlue = red > 150 && blue > 150 && green < 100
        val isGreen = green > 150 && red < 100 && blue < 100
        val isOrange = red > 200 && green > 100 && blue < 50
        val isRed = red > 200 && green < 100 && blue < 100
        val isTeal = green > 150 && blue > 100 && red < 50
        
        val isGrey = abs(red - green) < 30 && abs(green - blue) < 30 && abs(red - blue) < 30

        val isCommonBrandColor = isPurple || isBlue || isGreen || isOrange || isRed || isTeal
        
        return (isCommonBrandColor || (isGrey && (red < 100 || red > 200))) && alpha == 255
    }

    override fun onResume() {
        super.onResume()
        // The breadcrumb records the flags before they decide whether the activity stays, so a
        // report shows what that decision was based on.
        SentryHelper.addBreadcrumb("cancel_flow", "ChatSDKActivity.onResume", null, mapOf(
            "isCancellationInProgress" to LifecycleVars.isCancellationInProgress.get().toString(),
            "chatWasEnded" to LifecycleVars.chatWasEnded.toString(),
            "pendingConnectRequest" to (LifecycleVars.pendingConnectRequest != null).toString()
        ))

        // Checked before the cancellation flags: a pending connect request keeps the activity open
        // even when chatWasEnded or a cancellation is set.
        if (LifecycleVars.pendingConnectRequest != null) {
            Logger.log(LogLevelEnum.DEBUG, TAG, "onResume: pending connect request exists, keeping activity alive")
            return
        }
        
        // Either flag alone finishes the activity on its return to the foreground, so a chat
        // cancelled or ended while it was in the background does not show again.
        if (LifecycleVars.isCancellationInProgress.get() || LifecycleVars.chatWasEnded) {
            Logger.log(LogLevelEnum.ERROR, TAG, "🔴 onResume: FINISHING ACTIVITY - isCancellationInProgress=${LifecycleVars.isCancellationInProgress.get()}, chatWasEnded=${LifecycleVars.chatWasEnded}")
            SentryHelper.addBreadcrumb("cancel_flow", "ChatSDKActivity.onResume - finishing due to cancellation/ended state", null)
            
            finish()
            return
        }
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        // Assigned before super.onCreate and before the initialization check, so LifecycleVars
        // points at this instance even when it finishes just below.
        LifecycleVars.mainActivity = this
        SentryHelper.addBreadcrumb("cancel_flow", "ChatSDKActivity.onCreate", null, mapOf(
            "isCancellationInProgress" to LifecycleVars.isCancellationInProgress.get().toString(),
            "chatWasEnded" to LifecycleVars.chatWasEnded.toString(),
            "savedInstanceState" to (savedInstanceState != null).toString()
        ))
        super.onCreate(savedInstanceState)

        // Without an initialized SDK the activity finishes before setContent and before the crash
        // handler step, so nothing is composed and this instance adds no handler.
        if (!ChatKindlySDK.isInitialized) {
            Logger.log(LogLevelEnum.ERROR, TAG, "🔴 ChatSDKActivity created while SDK is not initialized (process-death restore or external launch) — finishing without composing")
            SentryHelper.addBreadcrumb(
                "lifecycle",
                "ChatSDKActivity aborted: SDK not initialized (restore-without-start)",
                null,
                mapOf("savedInstanceState" to (savedInstanceState != null).toString())
            )
            finish()
            return
        }

        setContent {
            KindlyTheme {
                val headerColors by ThemeManager.themeState.collectAsState()
                // A header color missing from the theme map falls back to the default Kindly
                // color, so the status bar always gets a value.
                val headerColor = headerColors[ItemColor.ColorHeaderBackground] ?: ColorKindly.getKindlyColor(ItemColor.ColorHeaderBackground)

                // Match the status bar to the header background
                LaunchedEffect(headerColor) {
                    // The effect is keyed on headerColor, so it reruns and retints the bar
                    // whenever the theme map yields a new header color.
                    val argb = headerColor.toArgb()
                    if (!hasSetStatusBarColor) {
                        originalStatusBarColor = window.statusBarColor
                        hasSetStatusBarColor = true
                    }
                    window.statusBarColor = argb
                    // A light bar gets dark icons and a dark bar light icons, keeping them
                    // readable against the new color.
                    WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = isColorLight(argb)
                }

                // The WebView flag is read but the native screen is always used
                intent.getBooleanExtra("use_webview", false)
                Logger.log(LogLevelEnum.VERBOSE, TAG, "using native mode (WebView disabled)")
                MainScreen()
            }
        }

        // Captured before replacing it, so crashes can still be handed on to whatever handler was
        // set before.
        if (crashHandlerInstalled) return
        // Set before installing, so any later creation in the process returns at the check above.
        crashHandlerInstalled = true
        val defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The replacement runs for uncaught exceptions on any thread: it logs the message and
        // stack trace and reports the exception tagged with the thread name before forwarding.
        Thread.setDefaultUncaughtExceptionHandler { thread, exception ->
            Logger.log(LogLevelEnum.ERROR, TAG, "🔴 UNCAUGHT EXCEPTION on thread '${thread.name}': ${exception.message}")
            Logger.log(LogLevelEnum.ERROR, TAG, "🔴 Stack trace: ${exception.stackTraceToString()}")
            SentryHelper.reportError(
                exception,
                tags = mapOf(
                    "thread" to thread.name,
                    "action" to "uncaught_exception"
                )
            )

            // Exceptions on every thread are logged and reported, then handed to the previous
            // handler.
            if (defaultExceptionHandler != null) {
                // Flushing waits at most CRASH_FLUSH_TIMEOUT_MS so the report can be sent before
                // the previous handler takes over.
                SentryHelper.flushEvents(timeoutMs = CRASH_FLUSH_TIMEOUT_MS)
                defaultExceptionHandler?.uncaughtException(thread, exception)
            }
        }
    }

    override fun onDestroy() {
        // isFinishing tells a real close apart from a destruction for recreation, such as a
        // configuration change.
        SentryHelper.addBreadcrumb("cancel_flow", "ChatSDKActivity.onDestroy", null, mapOf(
            "isFinishing" to isFinishing.toString(),
            "isCancellationInProgress" to LifecycleVars.isCancellationInProgress.get().toString(),
            "chatWasEnded" to LifecycleVars.chatWasEnded.toString()
        ))
        super.onDestroy()
        
    }
}
