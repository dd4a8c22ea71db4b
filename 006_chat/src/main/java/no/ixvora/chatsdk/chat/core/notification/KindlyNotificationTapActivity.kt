package no.ixvora.chatsdk.chat.core.notification

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.KindlyNotificationIntent
import no.ixvora.chatsdk.chat.launchChat
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.domain.entites.ExternalNotification
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars

/**
 * Handles the tap on a Kindly notification.
 *
 * When the SDK is running and [NotificationTap.openChatOnTap] is set, it opens the chat (unless the
 * chat is already on screen). Otherwise it brings the host's launcher activity forward, never an
 * arbitrary deep link, and records a Kindly tap so that it can be opened after `start()`.
 */
class KindlyNotificationTapActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val notification = KindlyNotificationIntent.read(intent)
        val sdkIsRunning = ChatKindlySDK.isInitialized()
        val openChat = NotificationTap.openChatOnTap

        Logger.log(
            LogLevelEnum.INFO,
            TAG,
            "Kindly notification tapped (sdk_started=$sdkIsRunning, openChat=$openChat)"
        )

        when {
            // Order matters: this branch catches every case where the chat must not open. A tap is
            // recorded only if it is a Kindly notification and opening is on, so a tap made while
            // opening is off is not replayed after start().
            notification == null || !sdkIsRunning || !openChat -> {
                // Not a Kindly tap, the SDK is not running, or opening the chat is off:
                // bring the app forward.
                //
                // A tap that arrives before `start()` has run is recorded so that `start()` can
                // open the chat once the SDK is up.
                if (notification != null && openChat) NotificationTap.record(notification)
                relaunchHost()
            }

            // This is reached only with a Kindly notification, the SDK running and opening on.
            LifecycleVars.isChatActivityVisible -> {
                // Already looking at the chat. Do not stack a second one.
                Logger.log(LogLevelEnum.INFO, TAG, "Chat already on screen, nothing to open")
            }

            else -> ChatKindlySDK.launchChat(this)
        }

        // Every branch ends here, so this activity never stays on the back stack.
        finish()
    }

    private fun relaunchHost() {
        // This is null when the app declares no launcher activity. The tap then only closes this
        // activity.
        val launcher = packageManager.getLaunchIntentForPackage(packageName)
        if (launcher == null) {
            Logger.log(LogLevelEnum.WARNING, TAG, "No launcher activity found for $packageName, nothing to open")
            return
        }

        // The tap's extras are copied onto the launcher intent so the host activity can read the
        // notification fields.
        intent.extras?.let { launcher.putExtras(it) }
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(launcher)
    }

    companion object {
        private const val TAG = "KindlyNotificationTapActivity"

        /** Intent that runs [KindlyNotificationTapActivity] for this notification. */
        fun intent(context: Context, notification: ExternalNotification): Intent =
            KindlyNotificationIntent.putExtras(Intent(context, KindlyNotificationTapActivity::class.java), notification)
    }
}
