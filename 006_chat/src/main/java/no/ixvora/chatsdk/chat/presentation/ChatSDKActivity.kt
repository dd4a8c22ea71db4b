package no.ixvora.chatsdk.chat.presentation

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.SDKDependencies
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.presentation.mainscreen.MainScreen
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor
import no.ixvora.chatsdk.chat.presentation.theme.KindlyTheme
import no.ixvora.chatsdk.chat.presentation.theme.ThemeManager
import no.ixvora.chatsdk.chat.sdk.data.core.KindlyScreen
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars

class ChatSDKActivity : ComponentActivity() {

    /**
     * This is set only on the first header-colour effect, so a later colour change never
     * overwrites the saved original with an already tinted colour.
     */
    private var hasSetStatusBarColor = false
    private var originalStatusBarColor: Int? = null

    override fun onStart() {
        super.onStart()
        // The activity registers as the current instance on every start, so when two instances
        // overlap the newer one wins.
        LifecycleVars.mainActivity = this
        LifecycleVars.chatActivityVisible = true
    }

    override fun onStop() {
        super.onStop()
        // An older instance can stop after a newer one has started. In that case it must not mark
        // the chat as hidden while the newer instance is showing.
        if (LifecycleVars.mainActivity == this) {
            LifecycleVars.chatActivityVisible = false
        }
    }
    /**
     * Helper method to determine if a color is light or dark based on luminance
     */
    private fun isColorLight(color: Int): Boolean {
        // Only the RGB channels are read and alpha is ignored. For example, 0xFF808080 gives 128
        // for each channel, a luminance of 128/255 ≈ 0.502, and so counts as light.
        val red = (color shr 16) and 0xFF
        val green = (color shr 8) and 0xFF
        val blue = color and 0xFF

        // Calculate relative luminance using the formula:
        // 0.299 * R + 0.587 * G + 0.114 * B
        val luminance = (0.299 * red + 0.587 * green + 0.114 * blue) / 255.0

        return luminance > 0.5 // Light colors have luminance > 0.5
    }

    /**
     * Helper method to detect if a color is likely a system default rather than an intentional app color
     */
    private fun isLikelySystemDefaultColor(color: Int): Boolean {
        // List of common system default colors that shouldn't be used for status bar
        val systemDefaults = setOf(
            Color.BLACK,          // Android default system bar color
            Color.WHITE,          // Common fallback
            Color.TRANSPARENT,    // Transparent
            0xFF000000.toInt(),   // Pure black
            0xFFFFFFFF.toInt(),   // Pure white
        )

        // Check if it's exactly one of the system defaults
        if (systemDefaults.contains(color)) {
            return true
        }

        // Check for common browser/webview default colors
        val red = (color shr 16) and 0xFF
        val green = (color shr 8) and 0xFF
        val blue = color and 0xFF
        // The heuristic checks below only count for fully opaque colours. Only the exact matches
        // above also accept TRANSPARENT.
        val alpha = (color shr 24) and 0xFF

        // Common WebView default colors
        val isCommonWebViewDefault = when {
            // Light blue (common default)
            blue > 200 && red < 100 && green > 100 && green < 200 -> true
            // Light purple (common default)
            red > 150 && blue > 150 && green < 100 -> true
            // Light green (common default)
            green > 150 && red < 100 && blue < 100 -> true
            // Light orange (common default)
            red > 200 && green > 100 && blue < 50 -> true
            // Light red (common default)
            red > 200 && green < 100 && blue < 100 -> true
            // Light teal (common default)
            green > 150 && blue > 100 && red < 50 -> true
            else -> false
        }

        // Check if the color is very close to gray/black/white (common defaults)
        val isNeutralColor = abs(red - green) < 30 && abs(green - blue) < 30 && abs(red - blue) < 30

        // Consider it a system default if it's a common default OR if it's a neutral color that's very dark or very light
        return (isCommonWebViewDefault || (isNeutralColor && (red < 100 || red > 200))) && alpha == 255
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This is registered before super.onCreate, so the onDestroy ownership check sees this
        // instance even if it finishes straight away.
        LifecycleVars.mainActivity = this

        // Track how many ChatSDKActivity instances exist. If we navigate back to the app by
        // re-opening ChatSDKActivity while an old instance is still alive, we must not lose
        // information about the older instance. Otherwise the older instance's onDestroy()
        // may incorrectly clear shared state (e.g. SDK screens/bot visibility), putting the SDK
        // into a blank state.
        LifecycleVars.chatActivityInstances.incrementAndGet()

        SentryHelper.addBreadcrumb(
            category = "cancel_flow",
            message = "ChatSDKActivity.onCreate",
            null,
            data = mapOf(
                "isCancellationInProgress" to LifecycleVars.isCancellationInProgress.get().toString(),
                "chatWasEnded" to LifecycleVars.chatWasEnded.toString(),
                "savedInstanceState" to (savedInstanceState != null).toString()
            )
        )
        // The breadcrumb above records state before the framework restores anything for a
        // recreated instance.
        super.onCreate(savedInstanceState)

        // Guard against activity instances created without the SDK being initialized,
        // e.g. after a process-death restore or an external launch. Finish instead of
        // composing a blank screen.
        if (!ChatKindlySDK.isInitialized()) {
            Logger.log(
                LogLevelEnum.ERROR,
                "ChatSDKActivity",
                "🔴 ChatSDKActivity created while SDK is not initialized (process-death restore or external launch) — finishing without composing"
            )
            SentryHelper.addBreadcrumb(
                category = "lifecycle",
                message = "ChatSDKActivity aborted: SDK not initialized (restore-without-start)",
                null,
                data = mapOf("savedInstanceState" to (savedInstanceState != null).toString())
            )
            finish()
            // Returning here skips composing and the crash handler. The instance count incremented
            // above is still balanced, because finish() leads to onDestroy, which decrements it.
            return
        }

        setContent {
            KindlyTheme {
                // Apply status bar color based on header background
                val themeData by ThemeManager.themeState.collectAsState()
                val headerColor = themeData[ItemColor.ColorHeaderBackground]
                    ?: ColorKindly.getKindlyColor(ItemColor.ColorHeaderBackground)

                // This reruns whenever the theme's header colour changes, so the status bar
                // follows live theme updates.
                LaunchedEffect(headerColor) {
                    // Remember the original status bar color once, then tint it to match the header
                    if (!hasSetStatusBarColor) {
                        originalStatusBarColor = window.statusBarColor
                        hasSetStatusBarColor = true
                    }
                    val argb = headerColor.toArgb()
                    window.statusBarColor = argb
                    // A light header needs dark status bar icons, and a dark header needs light
                    // icons, so that the icons stay readable.
                    WindowCompat.getInsetsController(window, window.decorView)
                        .isAppearanceLightStatusBars = isColorLight(argb)
                }

                // The WebView flag is still read, but the native implementation is always used
                intent.getBooleanExtra("use_webview", false)

                Logger.log(LogLevelEnum.VERBOSE, "ChatSDKActivity", "using native mode (WebView disabled)")
                MainScreen()
            }
            
        }


        installCrashHandlerOnce()
    }


    override fun onResume() {
        super.onResume()
        
        SentryHelper.addBreadcrumb(
            category = "cancel_flow",
            message = "ChatSDKActivity.onResume",
            null,
            data = mapOf(
                "isCancellationInProgress" to LifecycleVars.isCancellationInProgress.get().toString(),
                "chatWasEnded" to LifecycleVars.chatWasEnded.toString(),
                "pendingConnectRequest" to (LifecycleVars.pendingConnectRequest != null).toString()
            )
        )
        
        // Only finish if no connect request is pending
        if (LifecycleVars.pendingConnectRequest != null) {
            Logger.log(LogLevelEnum.DEBUG, "ChatSDKActivity", "onResume: pending connect request exists, keeping activity alive")
            return
        }
        
        // Either flag means the chat should not be shown again, so returning to a cancelled or
        // ended chat closes the screen.
        if (LifecycleVars.isCancellationInProgress.get() || LifecycleVars.chatWasEnded) {
            Logger.log(LogLevelEnum.ERROR, "ChatSDKActivity", "🔴 onResume: FINISHING ACTIVITY - isCancellationInProgress=${LifecycleVars.isCancellationInProgress.get()}, chatWasEnded=${LifecycleVars.chatWasEnded}")
            SentryHelper.addBreadcrumb(
                category = "cancel_flow",
                message = "ChatSDKActivity.onResume - finishing due to cancellation/ended state",
                null
            )
            finish()
        }
    }
    
    override fun onDestroy() {
        SentryHelper.addBreadcrumb(
            category = "cancel_flow",
            message = "ChatSDKActivity.onDestroy",
            null,
            data = mapOf(
                "isFinishing" to isFinishing.toString(),
                "isCancellationInProgress" to LifecycleVars.isCancellationInProgress.get().toString(),
                "chatWasEnded" to LifecycleVars.chatWasEnded.toString()
            )
        )

        // Only clean up global SDK state if this instance is the one that was registered as mainActivity.
        // This prevents an older ChatSDKActivity (which can be destroyed later)
        // from clearing shared state that belongs to a newer ChatSDKActivity.
        val remaining = LifecycleVars.chatActivityInstances.decrementAndGet().coerceAtLeast(0)
        // Both conditions are needed. This must be the registered instance, and no other instance
        // may still be alive.
        if (LifecycleVars.mainActivity == this && remaining == 0) {
            LifecycleVars.mainActivity = null
            LifecycleVars.chatActivityVisible = false
            // Clean up SDK dependencies only if SDK was properly set up
            if (SDKDependencies.isSetupComplete()) {
                with(SDKDependencies.session) {
                    // Always reset the currentScreenFlow to NONE
                    currentScreenFlow.value = KindlyScreen.NONE
                    // Only reset bot state if the activity is finishing (not just recreating)
                    if (isFinishing) {
                        isBotDisplayedFlow.value = false
                    }
                }
            }
        }
        // super.onDestroy runs last, so the breadcrumb and the cleanup above still read this
        // activity's own isFinishing state.
        super.onDestroy()
    }
    
    private fun installCrashHandlerOnce() {
        // The handler is stored in a companion object and guarded by compareAndSet, so it is
        // installed once per process. Recreating the activity never chains the handler onto
        // itself.
        if (!crashHandlerInstalled.compareAndSet(false, true)) return

        // The previous handler is captured so that the platform's normal crash handling still runs
        // after reporting.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            try {
                // Filter to only the SDK's code
                if (involvesSDKCode(ex)) {
                    // Delegate logging to the shared Logger
                    Logger.log(LogLevelEnum.ERROR, "ChatSDKActivity", "🔴 UNCAUGHT EXCEPTION on thread '${thread.name}': ${ex.message}")
                    Logger.log(LogLevelEnum.ERROR, "ChatSDKActivity", "🔴 Stack trace: ${ex.stackTraceToString()}")

                    // Report to Sentry with the same context
                    SentryHelper.reportError(
                        throwable = ex,
                        tags = mapOf(
                            "thread" to thread.name,
                            "action" to "uncaught_exception"
                        )
                    )
                    // Best-effort: give the transport a moment to send.
                    SentryHelper.flushEvents(timeoutMs = 3000L)
                }
            } catch (t: Throwable) {
                // Never let crash reporting break the real crash handling
                Logger.log(LogLevelEnum.ERROR, "ChatSDKActivity", "Crash reporting failed: ${t.message}")
            }
            // This is called outside the try, so it runs whether or not the exception involved SDK
            // code and whether or not reporting failed. A null previous handler is skipped.
            previous?.uncaughtException(thread, ex)
        }
    }

    companion object {
        private val crashHandlerInstalled = AtomicBoolean(false)
    }
}
