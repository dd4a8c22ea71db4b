package no.ixvora.chatsdk.chat.core.notification

import android.app.PendingIntent
import android.content.Context

import com.google.firebase.FirebaseApp

import java.util.concurrent.atomic.AtomicBoolean

import no.ixvora.chatsdk.chat.core.ContextHolder
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.core.Utils
import no.ixvora.chatsdk.chat.core.config.RuntimeEnvironment
import no.ixvora.chatsdk.chat.core.metrics.MetricKeys
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.domain.entites.ExternalNotification
import no.ixvora.chatsdk.chat.sdk.data.core.KindlyScreen
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.core.Promise
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.data.store.LocalDataStore

/**
 * Handles incoming Kindly push payloads.
 *
 * Parses the payload ([KindlyPushPayload]), decrypts it, and posts a
 * notification on Kindly's own channel ([KindlyNotificationChannel]).
 *
 * [handle] runs with one of two environments:
 *  - [StartedEnvironment] once the SDK has started, with the session's
 *    current screen.
 *  - [ColdStartEnvironment] before start(), via [handleBeforeStart]; there
 *    is no Session yet, so the bare minimum (RuntimeEnvironment + metrics)
 *    is initialised first.
 */
object PushNotificationHandler {
    private const val TAG = "PushNotificationHandler"

    // The false→true flip returns true to exactly one caller, so a race
    // between two notifications cannot double-report.
    private val permissionWarned = AtomicBoolean(false)

    /**
     * Abstracts what differs between a started SDK and a cold start, so handle and present stay
     * the same for both.
     */
    interface Environment {
        fun isStarted(): Boolean

        /**
         * True when the host wants to handle this push itself. False lets
         * Kindly show the banner.
         */
        fun hostTakesOver(notification: ExternalNotification): Boolean

        fun displayInputs(): DisplayInputs
    }

    /**
     * Snapshot taken once per notification and passed to NotificationDisplayGate.decide.
     */
    data class DisplayInputs(
        val isAppInBackground: Boolean,
        val isChatVisible: Boolean,
        val screen: KindlyScreen,
    )

    /**
     * Environment used once the SDK has started.
     */
    class StartedEnvironment(
        private val session: Session,
    ) : Environment {
        override fun isStarted() = true

        /**
         * Only an explicit false from shouldHandleNotification hands the push to the host. With no
         * kindlyInterface the comparison is null == false, which is false, so Kindly shows the
         * banner.
         */
        override fun hostTakesOver(notification: ExternalNotification): Boolean = LifecycleVars.kindlyInterface?.shouldHandleNotification(notification) == false

        override fun displayInputs() =
            DisplayInputs(
                isAppInBackground = LifecycleVars.isAppInBackground(),
                isChatVisible = LifecycleVars.isChatActivityVisible(),
                screen = session.currentScreen,
            )
    }

    /**
     * Environment used before start(): there is no Session, so the screen
     * is [KindlyScreen.NONE]. `shouldHandleNotification` is still consulted
     * through [LifecycleVars.kindlyInterface] when it is set.
     */
    object ColdStartEnvironment : Environment {
        override fun isStarted() = false

        /**
         * Same rule as the started case: a missing kindlyInterface means Kindly keeps the push.
         */
        override fun hostTakesOver(notification: ExternalNotification): Boolean = LifecycleVars.kindlyInterface?.shouldHandleNotification(notification) == false

        override fun displayInputs() =
            DisplayInputs(
                isAppInBackground = LifecycleVars.isAppInBackground(),
                isChatVisible = LifecycleVars.isChatActivityVisible(),
                screen = KindlyScreen.NONE,
            )
    }

    /**
     * Entry before start(). No-op for foreign payloads. Kindly payloads are
     * reported with `sdk_started=false` in metrics. If no application
     * context is available, the banner is dropped.
     */
    fun handleBeforeStart(data: Map<String, String>) {
        // Foreign payloads return before any initialisation or metric, so other push senders cost
        // nothing here.
        if (!KindlyPushPayload.isKindly(data)) return
        val context =
            resolveAppContext() ?: run {
                Logger.log(
                    LogLevelEnum.WARNING,
                    TAG,
                    "Kindly notification received before start() but no application context is " +
                        "available (the SDK's ChatSdkFileProvider was removed from the manifest " +
                        "and FirebaseApp is not initialised); banner dropped",
                )
                return
            }
        // Each initialisation is wrapped separately, so a failure in one does not skip the other
        // or block the banner. At worst the metrics from this push are lost.
        runCatching { RuntimeEnvironment.initialize(context) }
        runCatching {
            MetricsService.initialize(context)
            MetricsService.setEnabled(true)
        }
        // Built from the resolved application context, because there is no Session-owned store
        // before start().
        val store = LocalDataStore(context)
        // Attribute the push metrics below to the bot.
        store.botKey?.takeIf { it.isNotEmpty() }?.let { MetricsService.setBotKey(it) }
        handle(context, data, store, ColdStartEnvironment)
    }

    /**
     * FirebaseApp.getInstance() throws when Firebase is not initialised. runCatching turns that
     * into null, so the caller drops the banner instead of crashing.
     */
    internal fun resolveAppContext(): Context? =
        ContextHolder.appContext?.applicationContext
            ?: runCatching { FirebaseApp.getInstance().applicationContext }.getOrNull()

    /**
     * Shared path for both environments. Every Kindly payload ends in exactly one outcome metric:
     * incomplete_payload, no_keys, decrypt_failed, or one emitted from present. Decryption
     * completes asynchronously, so this can return before the banner is posted.
     */
    fun handle(
        context: Context,
        data: Map<String, String>,
        store: LocalDataStore,
        env: Environment,
    ) {
        // Sampled once so the outcome metrics describe the state the event
        // was handled in.
        val started = env.isStarted()
        val payload = KindlyPushPayload.parse(data)

        // Non-Kindly payloads are ignored silently and are not counted in metrics.
        if (payload == KindlyPushPayload.NotKindly) return

        if (payload is KindlyPushPayload.Incomplete) {
            Logger.log(
                LogLevelEnum.WARNING,
                TAG,
                "Kindly notification skipped: missing ${payload.missing.joinToString()}",
            )
            metric("incomplete_payload", started)
            return
        }

        if (payload is KindlyPushPayload.Encrypted) {
            Logger.log(
                LogLevelEnum.INFO,
                TAG,
                "Kindly notification received (sdk_started=$started)",
            )
            metric("received", started)

            // Empty until token registration has completed; drop the banner
            // instead of attempting decryption.
            val encryptionKey = store.getEncryptionKey()
            val encryptionIV = store.getEncryptionIV()
            if (encryptionKey.isEmpty() || encryptionIV.isEmpty()) {
                Logger.log(
                    LogLevelEnum.WARNING,
                    TAG,
                    "No encryption key/IV on this install, token registration has not completed; " +
                        "banner dropped",
                )
                metric("no_keys", started)
                return
            }

            decrypt(payload, encryptionKey, encryptionIV)
                .then { notification ->
                    Logger.log(
                        LogLevelEnum.DEBUG,
                        TAG,
                        "Kindly notification decrypted: id=${notification.id}",
                    )
                    // Runs only after all three fields have decrypted. A rejection skips it and
                    // goes to the catch below.
                    present(context, notification, store, env)
                }.catch { error ->
                    Logger.log(
                        LogLevelEnum.ERROR,
                        TAG,
                        "Failed to decrypt notification: ${error.message}",
                    )
                    metric("decrypt_failed", started)
                    SentryHelper.reportError(
                        error,
                        contextData =
                            mapOf(
                                "action" to "handle_notification",
                                "stage" to "decrypt",
                            ),
                    )
                }
        }
    }

    /**
     * Decrypts the fields one after another; an error on any field rejects
     * the whole promise.
     */
    private fun decrypt(
        encrypted: KindlyPushPayload.Encrypted,
        encryptionKey: String,
        encryptionIV: String,
    ): Promise<ExternalNotification> =
        Promise { resolve, reject ->
            Utils.decrypt(encrypted.chatId, encryptionKey, encryptionIV)
                .then { id ->
                    Utils
                        .decrypt(encrypted.title, encryptionKey, encryptionIV)
                        .then { title ->
                            Utils
                                .decrypt(encrypted.body, encryptionKey, encryptionIV)
                                .then { body ->
                                    resolve(
                                        ExternalNotification(
                                            id,
                                            title,
                                            body,
                                            encrypted.data,
                                        ),
                                    )
                                }.catch(reject)
                        }.catch(reject)
                }.catch(reject)
        }

    private fun present(
        context: Context,
        notification: ExternalNotification,
        store: LocalDataStore,
        env: Environment,
    ) {
        // Both shown environments return a constant here, so this matches the value sampled in
        // handle.
        val started = env.isStarted()
        val hostTakesOver = env.hostTakesOver(notification)
        val inputs = env.displayInputs()
        when (
            NotificationDisplayGate.decide(
                hostTakesOver,
                inputs.isAppInBackground,
                inputs.isChatVisible,
                inputs.screen,
            )
        ) {
            // Counted separately from posted, so host-handled pushes are not mistaken for lost
            // ones.
            NotificationDisplayDecision.HOST_HANDLED -> {
                Logger.log(
                    LogLevelEnum.INFO,
                    TAG,
                    "Notification handled by host (shouldHandleNotification returned false)",
                )
                metric("host_handled", started)
                return
            }
            // No banner while the conversation is already on screen. The push is still counted.
            NotificationDisplayDecision.SUPPRESSED_CHAT_VISIBLE -> {
                Logger.log(
                    LogLevelEnum.INFO,
                    TAG,
                    "Notification display suppressed: the chat conversation is on screen",
                )
                metric("suppressed_chat_visible", started)
                return
            }
            NotificationDisplayDecision.SHOW -> Unit
        }

        // Fall back to the given context when it has no application context.
        val appContext = context.applicationContext ?: context

        // Make sure Kindly's channel exists and legacy channels are removed
        // before posting.
        KindlyNotificationChannel.cleanupLegacyChannels(appContext, store)
        KindlyNotificationChannel.ensure(appContext)

        // A fresh request code per notification.
        val requestCode = NotificationIds.shared.next()

        val pendingIntent =
            PendingIntent.getActivity(
                appContext,
                requestCode,
                KindlyNotificationTapActivity.intent(appContext, notification),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        Logger.log(
            LogLevelEnum.INFO,
            TAG,
            "Posting system notification on kindly_channel",
        )
        // Same id as the PendingIntent request code.
        when (Utils.showNotification(appContext, notification.title, notification.body, pendingIntent, requestCode)) {
            NotificationPostResult.POSTED -> {
                metric("posted", started)
            }

            NotificationPostResult.PERMISSION_DENIED -> {
                Logger.log(
                    LogLevelEnum.WARNING,
                    TAG,
                    "POST_NOTIFICATIONS is not granted, Kindly banner dropped; request it in the host app on Android 13+",
                )
                metric("permission_denied", started)
                // The metric is sent every time, but the breadcrumb is added only for the first
                // denial in the process.
                if (permissionWarned.compareAndSet(false, true)) {
                    // One breadcrumb per process, not a Sentry event.
                    SentryHelper.addBreadcrumb(
                        "notification",
                        "POST_NOTIFICATIONS not granted, banner dropped",
                        null,
                    )
                }
            }

            NotificationPostResult.NOTIFICATIONS_DISABLED -> {
                Logger.log(
                    LogLevelEnum.WARNING,
                    TAG,
                    "Notifications are disabled for this app, Kindly banner dropped",
                )
                metric("notifications_disabled", started)
            }

            NotificationPostResult.FAILED -> {
                metric("post_failed", started)
            }
        }
    }

    private fun metric(
        status: String,
        started: Boolean,
    ) {
        // sdk_started is sent as the string "true" or "false", because every property value is a
        // String.
        MetricsService.sendEvent(
            eventKey = MetricKeys.NOTIFICATION_LIFECYCLE,
            properties =
                mapOf(
                    "status" to status,
                    "source" to "firebase",
                    "sdk_started" to started.toString(),
                ),
            immediate = true,
        )
    }
}
