package no.ixvora.chatsdk.chat.core.notification

import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import java.util.concurrent.atomic.AtomicBoolean
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.sdk.data.store.LocalDataStore
import android.content.Context

/**
 * The notification channel the SDK posts to. It is created once per process;
 * [cleanupLegacyChannels] deletes the per-notification channels older SDK versions created.
 */
internal object KindlyNotificationChannel {

    const val ID = "kindly_channel"
    const val LEGACY_NAME = "kindly_channel"
    private const val TAG = "KindlyNotificationChannel"
    private const val MAX_LEGACY_DELETES = 200
    /**
     * [ensure] is synchronized, so callers that arrive at once wait for the first to build the
     * channel. The flag is set only after the channel is created, so a failed attempt is retried
     * on the next call and later calls in this process return at once.
     */
    private val ensured = AtomicBoolean(false)

    @Synchronized
    fun ensure(context: Context) {
        // Channels exist only from API 26, so there is nothing to create below that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (ensured.get()) return

        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val channel = NotificationChannelCompat.Builder(ID, NotificationManagerCompat.IMPORTANCE_HIGH)
            .setName(context.getString(R.string.kindly_notification_channel_name))
            .setDescription(context.getString(R.string.kindly_notification_channel_description))
            .setShowBadge(true)
            .setLightsEnabled(true)
            .setVibrationEnabled(true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attrs)
            .build()

        NotificationManagerCompat.from(context).createNotificationChannel(channel)
        ensured.set(true)
    }

    /** The shape older SDK versions used: a numeric channel id and [LEGACY_NAME] as the name. */
    fun isLegacySdkChannel(id: String, name: CharSequence?): Boolean {
        // all {} is true for an empty string, so the empty id must be rejected first. "12345"
        // named "kindly_channel" matches. The current [ID] contains letters, so it never matches
        // and is never deleted.
        if (id.isEmpty() || !id.all { it.isDigit() }) return false
        return name?.toString() == LEGACY_NAME
    }

    /**
     * Removes channels left behind by older SDK versions, at most [MAX_LEGACY_DELETES] of them.
     * It runs once, tracked in [LocalDataStore], and it is best-effort: any failure is logged at
     * WARNING and swallowed.
     */
    fun cleanupLegacyChannels(context: Context, store: LocalDataStore) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (store.notificationChannelsCleaned) return

        runCatching {
            val manager = NotificationManagerCompat.from(context)
            val deleted = manager.notificationChannelsCompat
                .filter { isLegacySdkChannel(it.id, it.name) }
                .take(MAX_LEGACY_DELETES)
            deleted.forEach { manager.deleteNotificationChannel(it.id) }
            if (deleted.isNotEmpty()) {
                Logger.log(LogLevelEnum.INFO, TAG, "Deleted ${deleted.size} legacy per-notification channels")
            }
        }.onFailure {
            Logger.log(LogLevelEnum.WARNING, TAG, "Legacy channel cleanup failed: ${it.message}")
        }
        // This is set whether or not the block above threw, so the cleanup runs at most once per
        // install.
        store.notificationChannelsCleaned = true
    }
}
