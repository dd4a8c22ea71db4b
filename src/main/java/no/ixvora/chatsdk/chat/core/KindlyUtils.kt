/*
 * Holds SDK helpers reached through a companion object, plus one enum action. Dependencies come
 * from the isolated Koin context. The companion resolves a Session once, while the device-token
 * action looks up its local store and network calls on every run. Crash reporting is switched on
 * or off by comparing the session's requested flag with its initialized flag. Feedback-form
 * lookups read the cached settings response.
 */
package no.ixvora.chatsdk.chat.core

import kotlinx.coroutines.CompletableDeferred
import no.ixvora.chatsdk.chat.KoinServiceLocator
import no.ixvora.chatsdk.chat.common.extensions.isFalse
import no.ixvora.chatsdk.chat.common.extensions.isTrue
import no.ixvora.chatsdk.chat.sdk.data.api.NetworkCalls
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.core.SdkMode
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.data.entity.MessageData
import no.ixvora.chatsdk.chat.sdk.data.entity.dummyMessageReferences
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.FeedbackFormDataSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.TriggerTypeSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.feedbackForm
import no.ixvora.chatsdk.chat.sdk.data.store.LocalDataStore

class KindlyUtils {
    /**
     * Each constant supplies a suspend lambda that returns a deferred, and callers await that
     * deferred to learn whether the work finished or failed.
     */
    enum class KindlyActions {
        UPLOAD_DEVICE_TOKEN {
            // An empty token sends nothing and completes the returned deferred at once.
            override val action: suspend () -> CompletableDeferred<Unit> = {
                val completableDeferred = CompletableDeferred<Unit>()
                val localDataSource =
                    KoinServiceLocator.koinFor(MyIsolatedKoinContext).get<LocalDataStore>()
                val networkUtil =
                    KoinServiceLocator.koinFor(MyIsolatedKoinContext).get<NetworkCalls>()
                if (localDataSource.firebaseToken.isNotEmpty()) {
                    // On success, the stored encryption key and IV are replaced only when the
                    // response carries them, and then the deferred completes; the deferred may
                    // still be pending when the lambda returns it.
                    networkUtil.setNotificationtoken(localDataSource.firebaseToken)
                        .then { response ->
                            response.encryptionKey?.let {
                                localDataSource.encryptionKey = it
                            }
                            response.encryptionIV?.let {
                                localDataSource.encryptionIV = it
                            }
                            completableDeferred.complete(Unit)
                        }.catch_ {
                            // A failure becomes a plain Exception whose message is the error's
                            // string form, so the original error type is not kept.
                            completableDeferred.completeExceptionally(Exception("$it"))
                        }
                } else {
                    completableDeferred.complete(Unit)
                }
                completableDeferred
            }
        };

        abstract val action: suspend () -> CompletableDeferred<Unit>
    }

    companion object {
        fun performAfterSDKInitActions() {
            attemptToEnableSentry()
        }

        /**
         * This is resolved once, when the companion object is first initialized, so the Session
         * must already be registered in the Koin context before any companion member is used.
         */
        private val session = KoinServiceLocator.koinFor(MyIsolatedKoinContext).get<Session>()

        fun attemptToEnableSentry() {
            // Only the two mismatched flag states act: requested but not started starts reporting,
            // and started but no longer requested stops it. Matching states do nothing, so
            // repeated calls change nothing.
            if (session.sendCrashReports.isTrue() && session.isCrashReportingInitialized.isFalse()) {
                if (!SentryHelper.isSentryAvailable()) {
                    Logger.log("⚠️ Crash reporting is enabled but Sentry is not available. To enable crash reporting, please add Sentry to your project:")
                    Logger.log("   • For Gradle: Add 'implementation \"io.sentry:sentry-android:8.16.0\"' to your dependencies")
                    Logger.log("   • For more details, see: https://docs.sentry.io/platforms/android/")
                    // This returns without setting the initialized flag, so a later call tries
                    // again.
                    return
                }
                SentryHelper.initSentry(
                    session.application,
                    "https://SENTRY_PUBLIC_KEY@sentry.example/SENTRY_PROJECT_ID"
                )
                session.isCrashReportingInitialized = true
            } else if (session.sendCrashReports.isFalse() && session.isCrashReportingInitialized.isTrue()) {
                SentryHelper.stopSentry()
                session.isCrashReportingInitialized = false
            }
        }

        /**
         * copy keeps every other field and swaps only the message references.
         */
        fun updateMessageChatWithDummyData(messageData: MessageData): MessageData =
            messageData.copy(messageReferences = dummyMessageReferences)

        fun settingsFormExistFor(triggerType: TriggerTypeSDK): FormExistenceResult {
            // A missing settings response, settings or feedback settings each give a result of
            // false with a null form.
            val feedbackForm = LifecycleVars.settingsResponse?.let { rs ->
                rs.settings?.feedbackSettings?.feedbackForm(triggerType)
            }
            val formExists = feedbackForm != null
            return FormExistenceResult(formExists, feedbackForm)
        }

        data class FormExistenceResult(val formExists: Boolean, val form: FeedbackFormDataSDK?)

        /**
         * The mode is read from the session on every call, so a changed mode is seen.
         */
        fun isDevSDKMode() = session.sdkMode == SdkMode.DEV
        fun isClientSDKMode() = session.sdkMode == SdkMode.CLIENT

        fun getSDKVersion() = "1.0.86"
    }
}
