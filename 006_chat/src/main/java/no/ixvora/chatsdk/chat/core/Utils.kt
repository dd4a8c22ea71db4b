/*
 * Gathers small helpers used across the chat SDK: turning message text into plain text, posting
 * notifications, keeping a persistent device id, haptic feedback, app-state and display queries,
 * and AES text encryption. Every helper lives in the companion object, so callers use them without
 * creating an instance. The device-id helper reads and writes through the SDK's shared local data
 * store, which is looked up on each access. The notification helper registers the channel before
 * it posts, then checks permission and user settings in order and reports the outcome as a result
 * value instead of throwing.
 */
package no.ixvora.chatsdk.chat.core

import android.Manifest
import android.app.ActivityManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.text.Html
import android.util.Base64
import android.util.DisplayMetrics
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import java.net.NetworkInterface
import java.net.URL
import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.math.ceil
import kotlin.math.max

import kotlinx.serialization.decodeFromString

import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.core.notification.KindlyNotificationChannel
import no.ixvora.chatsdk.chat.core.notification.NotificationPostResult
import no.ixvora.chatsdk.chat.sdk.data.api.HTTPClient
import no.ixvora.chatsdk.chat.sdk.data.core.Promise
import no.ixvora.chatsdk.chat.sdk.data.store.LocalDataStore

class Utils {
    companion object {
        /**
         * Resolved from SDKDependencies on every access and never cached, so a store swapped in
         * later is the one used.
         */
        private val localDataStore: LocalDataStore
            get() = SDKDependencies.localDataStore
            
        /**
         * Text marked "html" (in any letter case) is returned untouched. Any other format, null
         * included, is parsed as HTML and flattened to plain text, so "<b>Hi</b> &amp; bye"
         * becomes "Hi & bye".
         */
        fun formatText(text: String, msgFormat: String? = "text"): String {
            if (msgFormat?.lowercase() == "html") {
                return text
            }

            // FROM_HTML_MODE_LEGACY is the API 24+ overload; the single-argument call gives
            // comparable output on older releases.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString()
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(text).toString()
            }
        }
        
        fun showNotification(context: Context, title: String, message: String, contentIntent: PendingIntent?, notificationId: Int, iconResId: Int = R.drawable.kindly_ic_kindly): NotificationPostResult {
            val notificationManager = NotificationManagerCompat.from(context)

            // The channel must exist before notify on API 26+, or the system drops the
            // notification.
            KindlyNotificationChannel.ensure(context)
            
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            // The builder names its channel by the literal id "kindly_channel", so the posted
            // notification depends on a channel with that id being registered.
            val builder = NotificationCompat.Builder(context, "kindly_channel")
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setSmallIcon(iconResId)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

            if (contentIntent != null) {
                builder.setContentIntent(contentIntent)
            }

            // From API 26 the channel's importance controls priority, so the per-notification
            // priority only matters on older releases.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
            }

            // Runtime notification permission exists only from API 33. It is checked before the
            // user-level switch, so a denied permission is reported as PERMISSION_DENIED rather
            // than NOTIFICATIONS_DISABLED.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val hasPermission = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
                if (!hasPermission) return NotificationPostResult.PERMISSION_DENIED
            }

            if (!notificationManager.areNotificationsEnabled()) {
                return NotificationPostResult.NOTIFICATIONS_DISABLED
            }

            // Reusing a notificationId replaces the earlier notification with that id instead of
            // adding a new one.
            try {
                notificationManager.notify(notificationId, builder.build())
                return NotificationPostResult.POSTED
            } catch (e: Exception) {
                Logger.log(LogLevelEnum.ERROR, "Utils", "Failed to show notification: ${e.message}")
                return NotificationPostResult.FAILED
            }
        }

        /**
         * Null and empty stored values both count as missing. The first call creates a random UUID
         * and persists it, and every later call returns that stored value until the store is
         * cleared.
         */
        fun getDeviceId(): String {
            val existing = localDataStore.getDeviceId()
            if (existing.isNullOrEmpty()) {
                val random = UUID.randomUUID().toString()
                localDataStore.setDeviceId(random)
                return random
            }
            return existing
        }
        
        fun isRunningLocally(): Boolean {
            if (KindlyUtils.isDevSDKMode) {
                return true
            }
            return false
        }
        
        /**
         * Returns true when any of the six build properties contains any indicator as a
         * case-insensitive substring. For example, MODEL "sdk_gphone64_x86_64" matches "sdk" and
         * "sdk_gphone".
         */
        private fun isEmulator(): Boolean {
            val buildProperties = listOf(
                Build.FINGERPRINT,
                Build.MODEL,
                Build.BRAND,
                Build.DEVICE,
                Build.PRODUCT,
                Build.HARDWARE
            )
            
            val emulatorIndicators = listOf(
                "generic", "unknown", "emulator", "android_sdk", "sdk_gphone",
                "sdk", "google_sdk", "vbox86", "genymotion", "goldfish", "ranchu"
            )
            
            return buildProperties.any { property ->
                emulatorIndicators.any { indicator ->
                    property.contains(indicator, ignoreCase = true)
                }
            }
        }
        
        /**
         * Being inline with a reified type lets the serializer for T be resolved at the call site.
         * Malformed JSON, a type mismatch or any other decoding exception all give null.
         */
        inline fun <reified T> parseJson(jsonString: String): T? {
            return try {
                HTTPClient.json.decodeFromString<T>(jsonString)
            } catch (e: Exception) {
                null
            }
        }
        
        private fun isLocalNetwork(): Boolean {
            val localPrefixes = listOf("192.168", "10.0", "172.16")
            
            try {
                return NetworkInterface.getNetworkInterfaces()
                    .toList()
                    .any { networkInterface ->
                        networkInterface.inetAddresses
                            .toList()
                            .any { address ->
                                !address.isLoopbackAddress && 
                                localPrefixes.any { prefix ->
                                    address.hostAddress?.startsWith(prefix) == true
                                }
                            }
                    }
            } catch (e: Exception) {
                Logger.log(LogLevelEnum.ERROR, "Utils", "Error checking local network: ${e.message}")
                return false
            }
        }
        
        private fun isLocalEnvironment(): Boolean {
            return false
        }
        
        private fun logBuildProperties() {
            Logger.log(LogLevelEnum.VERBOSE, "Utils", "Build.FINGERPRINT: ${Build.FINGERPRINT}")
            Logger.log(LogLevelEnum.VERBOSE, "Utils", "Build.MODEL: ${Build.MODEL}")
            Logger.log(LogLevelEnum.VERBOSE, "Utils", "Build.BRAND: ${Build.BRAND}")
            Logger.log(LogLevelEnum.VERBOSE, "Utils", "Build.DEVICE: ${Build.DEVICE}")
            Logger.log(LogLevelEnum.VERBOSE, "Utils", "Build.PRODUCT: ${Build.PRODUCT}")
            Logger.log(LogLevelEnum.VERBOSE, "Utils", "Build.HARDWARE: ${Build.HARDWARE}")
        }

        fun hideKeyboard(context: Context, view: View) {
            // Closes the soft keyboard of the window the given view belongs to. A flags value of 0
            // requests no special hide behaviour.
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        
        /**
         * Performs haptic feedback for user interactions
         * @param context The context to access the vibrator service
         * @param view Optional view for view-based haptic feedback
         * @param feedbackType The type of haptic feedback to perform
         */
        fun performHapticFeedback(
            context: Context,
            view: View? = null,
            feedbackType: Int = HapticFeedbackConstants.KEYBOARD_TAP
        ) {
            try {
                // First try to use view-based haptic feedback
                if (view != null && view.performHapticFeedback(feedbackType, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)) {
                    Logger.log(LogLevelEnum.VERBOSE, "Utils", "View-based haptic feedback performed successfully")
                    return
                }
                
                // Fall back to the device vibrator
                val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                    vibratorManager?.defaultVibrator
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                } else {
                    @Suppress("DEPRECATION")
                    context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                }
                
                // When no vibrator is found or the device has none, nothing happens and nothing is
                // logged.
                if (vibrator?.hasVibrator() == true) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Use a predefined click effect for Android API 31+
                        val effect = VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
                        vibrator.vibrate(effect)
                        Logger.log(LogLevelEnum.VERBOSE, "Utils", "VibratorManager haptic feedback performed")
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Use VibrationEffect for Android API 26+
                        val effect = VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE)
                        vibrator.vibrate(effect)
                        Logger.log(LogLevelEnum.VERBOSE, "Utils", "Vibrator haptic feedback performed")
                    } else {
                        // Legacy vibration for older devices
                        @Suppress("DEPRECATION")
                        vibrator.vibrate(50)
                        Logger.log(LogLevelEnum.VERBOSE, "Utils", "Legacy vibrator feedback performed")
                    }
                }
            } catch (e: Exception) {
                // Failures are logged at verbose level and swallowed, so haptics never interrupt
                // the caller.
                Logger.log(LogLevelEnum.VERBOSE, "Utils", "Haptic feedback failed: ${e.message}")
            }
        }
        
        /**
         * Performs haptic feedback for button clicks
         * @param context The context to access the vibrator service
         * @param view Optional view for view-based haptic feedback
         */
        fun performButtonClickHaptic(context: Context, view: View? = null) {
            performHapticFeedback(context, view, HapticFeedbackConstants.KEYBOARD_TAP)
        }
        
        /**
         * Rounds up to whole minutes with a floor of 1. For example, 90000 ms gives 1.5, which
         * becomes 2, while 0 or any negative value gives 1.
         */
        fun formatWaitTimeInMinutes(milliseconds: Int): Int {
            val minutes = ceil(milliseconds / 60.0 / 1000.0).toInt()
            return max(minutes, 1)
        }
        
        fun getScreenSize(context: Context): Pair<Int, Int> {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val displayMetrics = DisplayMetrics()

            // Reads the default display's metrics through the deprecated WindowManager API. The
            // pair is (width, height) in pixels.
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            return Pair(displayMetrics.widthPixels, displayMetrics.heightPixels)
        }
        
        /**
         * Validates if a string is a valid URL
         */
        fun isValidURL(urlString: String): Boolean {
            return try {
                URL(urlString)
                true
            } catch (e: Exception) {
                false
            }
        }
        
        /**
         * Checks if the app is running in debug mode
         * This checks the debuggable flag in the application info
         */
        fun isAppDebuggable(context: Context): Boolean {
            // Tests the FLAG_DEBUGGABLE bit in the application flags; any other bits set do not
            // affect the result.
            return (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        }
        
        /**
         * Checks if the app is running in release mode (not debuggable)
         */
        fun isAppInReleaseMode(context: Context): Boolean {
            return !isAppDebuggable(context)
        }
        
        /**
         * Checks if the app is currently running in the background
         */
        fun isAppInBackground(context: Context): Boolean {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            
            // The list can be null. In that case, or when no process has this package's name, the
            // method reports not-in-background.
            val runningProcesses = activityManager.runningAppProcesses
            if (runningProcesses != null) {
                for (processInfo in runningProcesses) {
                    // A matching process that is not in the foreground means the app is in the background
                    if (processInfo.processName == context.packageName &&
                        processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    ) {
                        return true
                    }
                }
            }
            
            return false
        }
        
        /**
         * Checks if the app is currently running in the foreground
         */
        fun isAppInForeground(context: Context): Boolean {
            // Being a plain negation, this also returns true when no matching process was found.
            return !isAppInBackground(context)
        }
        
        /**
         * The decoded key must be 16, 24 or 32 bytes and the IV 16 bytes, or init throws;
         * exceptions reach the caller. PKCS5 padding rounds the input up to the next 16-byte
         * block, so 5 UTF-8 bytes encrypt to 16 bytes.
         */
        fun encrypt(plaintext: String, keyBase64: String, ivBase64: String): String {
            val key = Base64.decode(keyBase64, Base64.DEFAULT)
            val iv = Base64.decode(ivBase64, Base64.DEFAULT)

            val secretKey = SecretKeySpec(key, "AES")
            val ivSpec = IvParameterSpec(iv)

            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)

            val encryptedBytes = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
            // Base64.DEFAULT line-wraps long output and appends a newline, so the returned string
            // ends with a line break.
            return Base64.encodeToString(encryptedBytes, Base64.DEFAULT)
        }

        /**
         * Reverses encrypt when given the same key and IV: the Base64 ciphertext is decoded,
         * decrypted with AES/CBC/PKCS5Padding and read back as UTF-8.
         */
        internal fun decrypt(
            encryptedMessage64: String,
            keyBase64: String,
            ivBase64: String
        ): Promise<String> {
            // The work runs inside the Promise block, whose final expression is the decrypted
            // string.
            return Promise {
                val keyBytes = Base64.decode(keyBase64, Base64.DEFAULT)
                val ivBytes = Base64.decode(ivBase64, Base64.DEFAULT)

                val secretKey = SecretKeySpec(keyBytes, "AES")
                val ivSpec = IvParameterSpec(ivBytes)

                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)

                val encryptedBytes = Base64.decode(encryptedMessage64, Base64.DEFAULT)
                // A wrong key or IV, or altered ciphertext, usually fails the padding check here
                // and throws instead of returning garbage.
                val decryptedBytes = cipher.doFinal(encryptedBytes)

                String(decryptedBytes, Charsets.UTF_8)
            }
        }
    }
}
