/*
 * Groups stateless helpers as static members of one companion object: device and emulator checks,
 * app process state, AES-CBC encryption, HTML-to-text conversion, notifications, a persistent
 * device id, JSON parsing, keyboard hiding and haptic feedback. The only shared state is the data
 * store resolved when the companion is first used, which getDeviceId reads and writes. The
 * notification overloads without an icon funnel into the six-argument version, which creates the
 * channel, builds the tap intent and posts the notification. Encryption throws synchronously,
 * while decryption reports success or failure through a Promise.
 */
package no.ixvora.chatsdk.chat.core

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.ApplicationInfo
import android.media.RingtoneManager
import android.os.Build
import android.util.Base64
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.gson.Gson

import java.net.NetworkInterface
import java.net.URL
import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.math.ceil
import kotlin.text.Charsets

import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.isolatedKoin
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.core.Promise
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.data.store.LocalDataStore

class Utils {
    companion object {
        /**
         * Resolved from the isolated Koin container when the companion object is first
         * initialized, so that container must already hold a LocalDataStore before any member of
         * Utils is touched.
         */
        private val localDataStore: LocalDataStore =
            MyIsolatedKoinContext.isolatedKoin().get()
        private fun generateRandomInt(): Int {
            // Drops the first four digits of the epoch milliseconds; for a 13-digit value nine
            // digits remain, at most 999999999, which fits in an Int, and leading zeros vanish on
            // parsing, so "000123456" becomes 123456.
            val timestamp = System.currentTimeMillis().toString()
            return timestamp.substring(4).toInt()
        }

        private fun isEmulator(): Boolean {
            val buildProps = listOf(
                Build.FINGERPRINT,
                Build.MODEL,
                Build.BRAND,
                Build.DEVICE,
                Build.PRODUCT,
                Build.HARDWARE
            )

            // Matching is a case-insensitive substring test, so "sdk" alone already covers
            // "android_sdk", "google_sdk" and "sdk_gphone"; a real device whose model or product
            // merely contains one of these words also counts as an emulator.
            val emulatorIndicators = listOf(
                "generic",
                "unknown",
                "emulator",
                "android_sdk",
                "sdk_gphone",
                "sdk",
                "google_sdk",
                "vbox86",
                "genymotion",
                "goldfish",
                "ranchu"
            )

            return buildProps.any { prop ->
                emulatorIndicators.any { indicator ->
                    prop.contains(indicator, ignoreCase = true)
                }
            }
        }

        private fun logBuildProperties() {
            Logger.log(LogLevelEnum.VERBOSE, "Utils", "Build.FINGERPRINT: ${Build.FINGERPRINT}")
            Logger.log(LogLevelEnum.VERBOSE, "Utils", "Build.MODEL: ${Build.MODEL}")
            Logger.log(LogLevelEnum.VERBOSE, "Utils", "Build.BRAND: ${Build.BRAND}")
            Logger.log(LogLevelEnum.VERBOSE, "Utils", "Build.DEVICE: ${Build.DEVICE}")
            Logger.log(LogLevelEnum.VERBOSE, "Utils", "Build.PRODUCT: ${Build.PRODUCT}")
            Logger.log(LogLevelEnum.VERBOSE, "Utils", "Build.HARDWARE: ${Build.HARDWARE}")
        }

        private fun isLocalNetwork(): Boolean {
            val localNetworkPrefixes = listOf("192.168", "10.0", "172.16")
            return try {
                NetworkInterface.getNetworkInterfaces().toList().any { networkInterface ->
                    networkInterface.inetAddresses.toList().any { address ->
                        if (!address.isLoopbackAddress) {
                            // An address without a textual form counts as non-local instead of
                            // ending the whole scan.
                            val ip = address.hostAddress ?: return@any false
                            localNetworkPrefixes.any { prefix -> ip.startsWith(prefix) }
                        } else {
                            false // Ignore loopback addresses
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure while listing interfaces, such as a SecurityException, is reported
                // as not local rather than thrown.
                Logger.log(LogLevelEnum.ERROR, "Utils", "Error checking local network: ${e.message}")
                false
            }
        }

        private fun isLocalEnvironment(): Boolean {
            return false
        }

        fun formatWaitTimeInMinutes(milliseconds: Int): Int {
            // Rounds up to whole minutes and never returns less than one: 90000 ms gives 1.5, so
            // 2; 0 ms or a negative value gives 0 or less and is lifted to 1.
            val minutes = ceil(milliseconds / 60.0 / 1000).toInt()
            return maxOf(minutes, 1)
        }

        fun getScreenSize(context: Context): Pair<Int, Int> {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val displayMetrics = DisplayMetrics()

            // Fills the metrics from the default display, so the pair is (width, height) in pixels
            // for that display in its current orientation.
            windowManager.defaultDisplay.getMetrics(displayMetrics)

            val screenWidth = displayMetrics.widthPixels
            val screenHeight = displayMetrics.heightPixels

            return screenWidth to screenHeight
        }

        fun isValidURL(urlString: String): Boolean {
            return try {
                URL(urlString)
                true
            } catch (e: Exception) {
                false
            }
        }

        fun isAppDebuggable(context: Context): Boolean {
            val applicationInfo = context.applicationInfo
            // Reads the debuggable bit from the manifest-derived application flags, so the answer
            // reflects the installed build and not the SDK's own build type.
            return (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        }

        fun isAppInReleaseMode(context: Context): Boolean {
            return isAppDebuggable(context).not()
        }

        fun isAppInBackground(context: Context): Boolean {
            val activityManager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // May be null, and on newer Android versions it lists only the caller's own processes.
            val appProcesses = activityManager.runningAppProcesses

            if (appProcesses != null) {
                for (process in appProcesses) {
                    // Any process with this package name that is not foreground makes the app
                    // count as backgrounded, even if another of its processes is foreground.
                    if (process.processName == context.packageName &&
                        process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return true // The app is in the background
                    }
                }
            }

            // Also reached when the list is null or has no entry for this package, so an unknown
            // state is reported as foreground.
            return false // The app is in the foreground
        }

        fun isAppInForeground(context: Context): Boolean {
            return !isAppInBackground(context)
        }

        fun encrypt(plaintext: String, keyBase64: String, ivBase64: String): String {
            val key = Base64.decode(keyBase64, Base64.DEFAULT)
            val iv = Base64.decode(ivBase64, Base64.DEFAULT)

            // The decoded key must be 16, 24 or 32 bytes and the IV 16 bytes; otherwise
            // cipher.init throws, and here the exception reaches the caller.
            val secretKey: SecretKey = SecretKeySpec(key, "AES")
            val ivSpec = IvParameterSpec(iv)

            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)

            val encryptedBytes = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
            // Base64.DEFAULT wraps output every 76 characters and adds a trailing newline; decrypt
            // decodes with the same flag, so the two stay compatible.
            return Base64.encodeToString(encryptedBytes, Base64.DEFAULT)
        }

        internal fun decrypt(
            encryptedMessage64: String, keyBase64: String, ivBase64: String
        ): Promise<String> {
            // Decoding and decryption run inside the Promise body; bad Base64, a wrong key or IV,
            // or a padding mismatch all arrive as a rejection rather than a thrown exception.
            return Promise { resolve, reject ->
                try {
                    val encryptedMessage = Base64.decode(encryptedMessage64, Base64.DEFAULT)
                    val key = Base64.decode(keyBase64, Base64.DEFAULT)
                    val iv = Base64.decode(ivBase64, Base64.DEFAULT)

                    val secretKey: SecretKey = SecretKeySpec(key, "AES")
                    val ivSpec = IvParameterSpec(iv)

                    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)

                    val decodedMessageBytes = cipher.doFinal(encryptedMessage)
                    // Decodes the plaintext bytes with the platform default charset, which is
                    // UTF-8 on Android and so matches how encrypt turned the text into bytes.
                    val decodedMessage = String(decodedMessageBytes)
                    resolve(decodedMessage)
                } catch (e: Exception) {
                    reject(e)
                }
            }
        }

        fun formatText(text: String, msgFormat: String? = "text"): String {
            // The check is case-insensitive; a null format takes the plain-text branch, the same
            // as the default "text".
            return if (msgFormat?.lowercase() == "html") {
                text
            } else {
                // Handle plain text (unescape if necessary)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The text is parsed as HTML and flattened, so entities are unescaped and tags
                    // removed: "a &amp; b" becomes "a & b" and "<b>hi</b>" becomes "hi".
                    @Suppress("DEPRECATION") android.text.Html.fromHtml(
                        text, android.text.Html.FROM_HTML_MODE_LEGACY
                    ).toString()
                } else {
                    @Suppress("DEPRECATION") android.text.Html.fromHtml(text).toString()
                }
            }
        }

        fun showNotification(
            context: Context,
            title: String,
            message: String,
            channelName: String,
            extraData: Map<String, String>? = null
        ) {
            // Call the main function with the default icon
            showNotification(
                context,
                title,
                message,
                channelName,
                extraData,
                R.drawable.kindly_ic_kindly
            )
        }

        fun showNotification(
            title: String, message: String, channelName: String, extraData: Map<String, String>? = null,
        ) {
            // Resolved on each call, so this overload needs the isolated Koin container to provide
            // a Session.
            val session: Session = MyIsolatedKoinContext.isolatedKoin().get()
            // Falls back to the application context when no main activity is set, so the tap
            // intent then opens the app's launch activity.
            val activity =
                LifecycleVars.mainActivity ?: session.application

            showNotification(activity, title, message, channelName, extraData, R.drawable.kindly_ic_kindly)
        }


        /**
         * The channel name serves as the channel id, and a time-derived number serves as the
         * notification id, so each call posts its own notification on a shared channel.
         */
        fun showNotification(
            context: Context,
            title: String,
            message: String,
            channelName: String,
            extraData: Map<String, String>? = null,
            iconResId: Int
        ) {
            // The channel name serves as the channel id, so calls with the same name share one
            // channel.
            val notificationManager = NotificationManagerCompat.from(context)
            val notificationId = generateRandomInt()
            val channelId = channelName
            // Using the varying notification id as the request code keeps each PendingIntent
            // distinct; with a repeated code and an equal intent, Android returns the existing
            // PendingIntent and its extras.
            val requestCode = notificationId

            // The tap intent reopens the class of the given activity, or the app's launch activity
            // for other contexts, and carries every extra as a string.
            val intent = ((if (context is android.app.Activity) null
                else context.packageManager.getLaunchIntentForPackage(context.packageName))
                ?: android.content.Intent(context, context::class.java)).apply {
                // Extras are added after the intent is chosen, so they reach whichever activity
                // the tap opens.
                extraData?.forEach { (key, value) ->
                    putExtra(key, value)
                }
            }

            // FLAG_IMMUTABLE is required when targeting Android 12 and later and stops the
            // receiving app from altering the intent.
            val pendingIntent = PendingIntent.getActivity(
                context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE
            )

            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not change its importance, so
                // the user's later settings for that channel are kept.
                val channel = NotificationChannel(
                    channelId.toString(),
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = channelName
                    setShowBadge(true)
                    lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                }
                notificationManager.createNotificationChannel(channel)
            }

            val notificationBuilder = NotificationCompat.Builder(context, channelId.toString())
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(iconResId)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(soundUri)

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Before Android O there are no channels, so the builder's priority stands in for
                // channel importance.
                notificationBuilder.priority = NotificationCompat.PRIORITY_DEFAULT
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    // On Android 13 and later nothing is posted while POST_NOTIFICATIONS is not
                    // granted, and the caller is not told.
                    if (androidx.core.app.ActivityCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        // The time-derived id makes each call a new notification instead of
                        // replacing an earlier one.
                        notificationManager.notify(notificationId, notificationBuilder.build())
                    }
                } catch (e: Exception) {
                    Logger.log(LogLevelEnum.ERROR, "Utils", "Failed to show notification: ${e.message}")
                }
            } else {
                notificationManager.notify(notificationId, notificationBuilder.build())
            }
        }

        fun getDeviceId(): String {
          // Null or empty values count as missing; in that case a random UUID is generated and
          // stored, so later calls return the same id.
          val deviceId =  localDataStore.deviceId
            if(!deviceId.isNullOrEmpty()) {
                return deviceId
            }
            val newDeviceId = UUID.randomUUID().toString()
            localDataStore.deviceId = newDeviceId
            return newDeviceId
        }


        fun isRunningLocally(): Boolean {
            return KindlyUtils.isDevSDKMode()
        }

        inline fun <reified T> parseJson(jsonString: String): T? {
            return try {
                // Reified T makes the class object available; type arguments are erased, so for a
                // generic T such as a List, Gson fills the elements with its default map form.
                // Malformed JSON returns null.
                Gson().fromJson(jsonString, T::class.java)
            } catch (e: Exception) {
                null
            }
        }

        fun hideKeyboard(context: Context, view: View) {
            val inputMethodManager =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The view's window token decides which window's keyboard closes; a view that is not
            // attached has no token, and then nothing is hidden.
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }

        /**
         * Performs haptic feedback on Android with enhanced compatibility
         */
        fun performHapticFeedback(
            context: Context, 
            view: android.view.View? = null, 
            feedbackType: Int = android.view.HapticFeedbackConstants.KEYBOARD_TAP
        ) {
            // The view is tried first, then one vibrator path chosen by API level; each path
            // returns as soon as feedback happens, and a device without a vibrator falls through
            // silently.
            try {
                // First try with the View if available
                if (view != null && view.performHapticFeedback(
                        feedbackType, 
                        android.view.HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                    )
                ) {
                    // performHapticFeedback returns false when the view did not vibrate, for
                    // example with view haptics disabled, and that result sends the call on to the
                    // vibrator fallback.
                    Logger.log(LogLevelEnum.VERBOSE, "Utils", "View-based haptic feedback performed successfully")
                    return
                }
                
                // Fall back to the device vibrator
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Android 12 and later reach the vibrator through VibratorManager; the safe
                    // cast leaves the vibrator null instead of throwing when the service is
                    // missing.
                    val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? android.os.VibratorManager
                    val vibrator = vibratorManager?.defaultVibrator
                    
                    if (vibrator?.hasVibrator() == true) {
                        val effect = android.os.VibrationEffect.createPredefined(android.os.VibrationEffect.EFFECT_CLICK)
                        vibrator.vibrate(effect)
                        Logger.log(LogLevelEnum.VERBOSE, "Utils", "VibratorManager haptic feedback performed")
                        return
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    @Suppress("DEPRECATION")
                    val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? android.os.Vibrator
                    
                    if (vibrator?.hasVibrator() == true) {
                        // Android 8 to 11 get a 50 ms one-shot pulse at the device's default
                        // strength.
                        val effect = android.os.VibrationEffect.createOneShot(50, android.os.VibrationEffect.DEFAULT_AMPLITUDE)
                        vibrator.vibrate(effect)
                        Logger.log(LogLevelEnum.VERBOSE, "Utils", "Vibrator haptic feedback performed")
                        return
                    }
                } else {
                    @Suppress("DEPRECATION")
                    val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? android.os.Vibrator
                    
                    if (@Suppress("DEPRECATION") vibrator?.hasVibrator() == true) {
                        // Before Android 8 only the raw duration API exists, with the same 50 ms
                        // pulse.
                        @Suppress("DEPRECATION")vibrator.vibrate(50)
                        Logger.log(LogLevelEnum.VERBOSE, "Utils", "Legacy vibrator feedback performed")
                        return
                    }
                }
                
            } catch (e: Exception) {
                // Failures such as a SecurityException when the VIBRATE permission is missing are
                // only logged at verbose level, so haptics never interrupt the caller.
                Logger.log(LogLevelEnum.VERBOSE, "Utils", "Haptic feedback failed: ${e.message}")
            }
        }
        
        /**
         * Performs button click haptic feedback
         */
        fun performButtonClickHaptic(context: Context, view: android.view.View? = null) {
            // Passes KEYBOARD_TAP explicitly, which is the same type as performHapticFeedback's
            // default.
            performHapticFeedback(
                context,
                view,
                android.view.HapticFeedbackConstants.KEYBOARD_TAP
            )
        }
    }
}
