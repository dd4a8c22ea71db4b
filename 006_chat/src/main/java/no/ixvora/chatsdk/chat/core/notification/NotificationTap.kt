package no.ixvora.chatsdk.chat.core.notification

import android.content.Context
import android.os.Handler
import android.os.Looper
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.launchChat
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.domain.entites.ExternalNotification

/**
 * What happens when a Kindly notification is tapped.
 *
 * A push tapped before `start()` has nothing to open, because the SDK is not running. The tap is
 * then recorded here and [consumeAfterStart] opens it once the SDK is up.
 */
object NotificationTap {

    /**
     * Open the conversation when a Kindly notification is tapped.
     *
     * Enabled by default. When it is off, a tap brings the host's launcher activity forward instead.
     */
    @Volatile
    var openChatOnTap: Boolean = true

    // A recorded tap older than this counts as stale and is ignored.
    private const val MAX_AGE_MILLIS = 60_000L

    private const val TAG = "NotificationTap"

    // The recorded tap, paired with the time it was recorded so its age can be checked later.
    @Volatile
    private var pending: Pair<ExternalNotification, Long>? = null

    /** True when more than [MAX_AGE_MILLIS] passed between [tappedAt] and [now]. */
    internal fun isStale(tappedAt: Long, now: Long): Boolean =
        now - tappedAt > MAX_AGE_MILLIS

    fun record(notification: ExternalNotification) {
        // A later tap overwrites an earlier one, so only the newest is kept.
        pending = notification to System.currentTimeMillis()
    }

    fun clear() {
        pending = null
    }

    /** Opens the conversation for a tap that arrived before `start()`, if it is still fresh. */
    fun consumeAfterStart(context: Context) {
        val (_, tappedAt) = pending ?: return
        // The tap is cleared before any check, so it is consumed once even when it is dropped as
        // disabled or stale.
        pending = null

        // The setting is read again here because it may have been switched off between the tap and
        // start().
        if (!openChatOnTap) return

        // The age is measured from the moment the tap was recorded.
        if (isStale(tappedAt, System.currentTimeMillis())) {
            Logger.log(LogLevelEnum.DEBUG, TAG, "Pending notification tap is stale, ignoring it")
            return
        }

        Logger.log(LogLevelEnum.INFO, TAG, "Opening the chat for the notification tap that preceded start()")

        // Launch on a later turn of the main loop, and only if the SDK is still initialized then.
        Handler(Looper.getMainLooper()).post {
            // The SDK can be shut down before this block runs.
            if (ChatKindlySDK.isInitialized()) {
                ChatKindlySDK.launchChat(context)
            }
        }
    }
}
