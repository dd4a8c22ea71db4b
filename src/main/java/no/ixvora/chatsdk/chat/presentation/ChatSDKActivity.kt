/*
 * Hosts the chat UI as an Android activity. onCreate registers the instance in LifecycleVars,
 * renders MainScreen inside KindlyTheme, and installs a process-wide uncaught-exception handler
 * that finishes the activity before passing the crash on. Whenever the theme's header background
 * color changes, an effect may repaint the status bar to match. It records the first-seen status
 * bar color and whether it has painted once. onResume closes the screen when a cancellation is
 * running or the chat has ended, unless a connect request is pending. Every lifecycle callback
 * leaves a "cancel_flow" breadcrumb with the shared LifecycleVars flags.
 */
package no.ixvora.chatsdk.chat.presentation

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.ExceptionLogger
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.presentation.mainscreen.MainScreen
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor
import no.ixvora.chatsdk.chat.presentation.theme.KindlyTheme
import no.ixvora.chatsdk.chat.presentation.theme.ThemeManager
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars

// Read once, before the first chat screen sets its handler, so a recreated screen replaces that
// handler instead of wrapping it.
private val previousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

class ChatSDKActivity : ComponentActivity() {
    
    // Becomes true the first time the effect paints the status bar. From then on, every header
    // color change repaints it without checking the original color again.
    private var hasSetStatusBarColor = false
    // Captured on the first effect run where auto-matching applies and never reset, so later runs
    // still see the color from before this activity changed it.
    private var originalStatusBarColor: Int? = null

    // Weighted luma 0.299R + 0.587G + 0.114B, scaled to 0..1, where anything above 0.5 counts as
    // light. Example: yellow (255,255,0) gives 0.886, which is light; pure blue (0,0,255) gives
    // 0.114, which is dark.
    private fun isColorLight(color: Int): Boolean {
        val darkness = 0.299 * android.graphics.Color.red(color) + 0.587 * android.graphics.Color.green(color) + 0.114 * android.graphics.Color.blue(color)
        return darkness / 255 > 0.5
    }
    
    // Heuristic for whether the host left the status bar at a stock color. Black, white and 0
    // always qualify, whatever their alpha. Example: 0xFF2196F3 (r=33, g=150, b=243) matches the
    // blue band and returns true. Mid gray 0xFF808080 is neutral, but r=128 is neither below 100
    // nor above 200, so it returns false.
    private fun isLikelySystemDefaultColor(color: Int): Boolean {
        if (color == android.graphics.Color.BLACK || color == android.graphics.Color.WHITE || color == 0) {
            return true
        }
        
        val r = android.graphics.Color.red(color)
        val g = android.graphics.Color.green(color)
        val b = android.graphics.Color.blue(color)
        
        val isCommonDefaultShade = (
            (b > 200 && r < 100 && g > 100 && g < 200) || // Blue shades
            (r > 150 && b > 150 && g < 100) ||            // Purple shades  
            (g > 150 && r < 100 && b < 100) ||            // Green shades
            (r > 200 && g > 100 && b < 50) ||             // Orange shades
            (r > 200 && g < 100 && b < 100) ||            // Red shades
            (g > 150 && b > 100 && r < 50)                // Teal shades
        )
        
        // A near-gray counts only when its channels are within 30 of each other and it is clearly
        // dark or clearly light.
        val isNeutralShade = (
            kotlin.math.abs(r - g) < 30 && 
            kotlin.math.abs(g - b) < 30 && 
            kotlin.math.abs(r - b) < 30 &&
            (r < 100 || r > 200)
        )
        
        // Any translucent color returns false, even if its RGB falls in a band.
        return (isCommonDefaultShade || isNeutralShade) && android.graphics.Color.alpha(color) == 255
    }

    override fun onResume() {
        super.onResume()
        
        SentryHelper.addBreadcrumb("cancel_flow", "ChatSDKActivity.onResume", data = mapOf(
            "isCancellationInProgress" to LifecycleVars.isCancellationInProgress.get().toString(),
            "chatWasEnded" to LifecycleVars.chatWasEnded.toString(),
            "pendingConnectRequest" to (LifecycleVars.pendingConnectRequest != null).toString()
        ))
        
        // This check comes first, so a pending connect request keeps the activity open even when
        // the ended or cancelling flags are set.
        if (LifecycleVars.pendingConnectRequest != null) {
            Logger.log(LogLevelEnum.DEBUG, "ChatSDKActivity", "onResume: pending connect request exists, keeping activity alive")
            return
        }
        
        // Nothing here clears these flags, so every later resume finishes again while they stay
        // set.
        if (LifecycleVars.isCancellationInProgress.get() || LifecycleVars.chatWasEnded) {
            Logger.log(LogLevelEnum.DEBUG, "ChatSDKActivity", "onResume: cancellation in progress or chat was ended, finishing activity")
            SentryHelper.addBreadcrumb("cancel_flow", "ChatSDKActivity.onResume - finishing due to cancellation/ended state", null)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so shared state points at this instance during setup. A
        // recreated activity overwrites it, and onDestroy does not clear it.
        LifecycleVars.mainActivity = this

        SentryHelper.addBreadcrumb("cancel_flow", "ChatSDKActivity.onCreate", data = mapOf(
            "isCancellationInProgress" to LifecycleVars.isCancellationInProgress.get().toString(),
            "chatWasEnded" to LifecycleVars.chatWasEnded.toString(),
            "savedInstanceState" to (savedInstanceState != null).toString()
        ))
        
        super.onCreate(savedInstanceState)
        setContent {
            KindlyTheme {
                // collectAsState recomposes whenever the theme map changes. A missing header entry
                // falls back to the default Kindly color.
                val themeColors by ThemeManager.themeState.collectAsState()
                val headerBackgroundColor = themeColors[ItemColor.ColorHeaderBackground]
                    ?: ColorKindly.getKindlyColor(ItemColor.ColorHeaderBackground)
                
                // Keyed on the resolved color, so the effect restarts, cancelling any previous
                // run, only when that color actually changes.
                LaunchedEffect(headerBackgroundColor) {
                    try {
                        Logger.log(LogLevelEnum.VERBOSE, "ChatSDKActivity", "header color changed, setting status bar to: ${headerBackgroundColor.toArgb()}")
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ChatKindlySDK.config.autoMatchStatusBarColor) {
                            if (originalStatusBarColor == null) {
                                originalStatusBarColor = window.statusBarColor
                                Logger.log(LogLevelEnum.VERBOSE, "ChatSDKActivity", "stored original status bar color: $originalStatusBarColor (hex: ${Integer.toHexString(originalStatusBarColor!!)})")
                            }
                            Logger.log(LogLevelEnum.VERBOSE, "ChatSDKActivity", "current status bar color: ${window.statusBarColor} (hex: ${Integer.toHexString(window.statusBarColor)})")
                            
                            // Precedence: force override always paints. Before the first paint,
                            // painting happens only if the original looks like a system default.
                            // After painting once, the bar keeps following the header.
                            val shouldSetColor = when {
                                ChatKindlySDK.config.forceOverrideStatusBarColor -> {
                                    Logger.log(LogLevelEnum.VERBOSE, "ChatSDKActivity", "force override mode enabled")
                                    true
                                }
                                !hasSetStatusBarColor -> {
                                    // Not null here, because the block above stores it before this
                                    // point.
                                    val isDefault = isLikelySystemDefaultColor(originalStatusBarColor!!)
                                    Logger.log(LogLevelEnum.VERBOSE, "ChatSDKActivity", "first time check: original color $originalStatusBarColor isDefault=$isDefault")
                                    isDefault
                                }
                                else -> {
                                    Logger.log(LogLevelEnum.VERBOSE, "ChatSDKActivity", "we previously set status bar color, updating to match new header")
                                    true
                                }
                            }
                            
                            if (shouldSetColor) {
                                window.statusBarColor = headerBackgroundColor.toArgb()
                                hasSetStatusBarColor = true
                                Logger.log(LogLevelEnum.VERBOSE, "ChatSDKActivity", "status bar color updated to match header: ${headerBackgroundColor.toArgb()}")
                            } else {
                                Logger.log(LogLevelEnum.VERBOSE, "ChatSDKActivity", "host app has custom status bar color ($originalStatusBarColor), respecting it")
                            }
                        } else if (!ChatKindlySDK.config.autoMatchStatusBarColor) {
                            Logger.log(LogLevelEnum.VERBOSE, "ChatSDKActivity", "status bar color matching disabled in SDK config")
                        }
                        
                        // Icon contrast is based on whatever color the window now has, whether
                        // painted or left alone. A light bar gets dark icons. This also runs when
                        // auto-matching is disabled.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            val statusBarColor = window.statusBarColor
                            WindowCompat.getInsetsController(window, window.decorView)
                                .isAppearanceLightStatusBars = isColorLight(statusBarColor)
                        }
                    } catch (e: Exception) {
                        // Failures are only logged, so the status bar keeps its current color and
                        // the screen still renders.
                        ExceptionLogger.logException(e, StringBuilder("error setting status bar color: "), Logger, LogLevelEnum.ERROR, "ChatSDKActivity")
                    }
                }
                
                intent.getBooleanExtra("use_webview", false)
                Logger.log(LogLevelEnum.VERBOSE, "ChatSDKActivity", "using native mode (WebView disabled)")
                MainScreen()
            }
        }
        
        // Set up crash handler for uncaught exceptions
        val previousHandler = previousUncaughtExceptionHandler
        // Replaces the process default handler. A crash on any thread first finishes this
        // activity, then hands the throwable to the earlier handler. If none existed, only finish
        // runs.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            finish()
            previousHandler?.uncaughtException(thread, throwable)
        }
    }

    override fun onDestroy() {
        // isFinishing distinguishes a real close from a destroy for configuration recreation.
        SentryHelper.addBreadcrumb("cancel_flow", "ChatSDKActivity.onDestroy", data = mapOf(
            "isFinishing" to isFinishing.toString(),
            "isCancellationInProgress" to LifecycleVars.isCancellationInProgress.get().toString(),
            "chatWasEnded" to LifecycleVars.chatWasEnded.toString()
        ))
        
        super.onDestroy()
    }
}
