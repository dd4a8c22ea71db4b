/*
 * Companion-object helpers that read the current Session from SDKDependencies on every access and
 * act on it. Crash reporting is started or stopped so that it matches the session's
 * sendCrashReports flag, with isCrashReportingInitialized recording which state was last applied
 * so that repeated calls do nothing once the two agree. Other helpers look up a feedback form in
 * the cached settings response, compare the session's SDK mode and swap dummy message references
 * into a message. KindlyActions binds an action enum entry to the upload-device-token suspend
 * action.
 */
package no.ixvora.chatsdk.chat.core

import kotlinx.coroutines.CompletableDeferred
import no.ixvora.chatsdk.chat.common.extensions.isFalse
import no.ixvora.chatsdk.chat.common.extensions.isTrue
import no.ixvora.chatsdk.chat.sdk.data.core.ActionProtocol
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.core.SdkMode
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.data.entity.MessageData
import no.ixvora.chatsdk.chat.sdk.data.entity.dummyMessageReferences
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.FeedbackFormDataSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.feedbackForm
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.TriggerTypeSDK

class KindlyUtils {

    companion object {

        /**
         * The getter calls SDKDependencies on each read, so a replaced session is picked up
         * without any caching here.
         */
        private val session: Session
            get() = SDKDependencies.getSession()

        fun performAfterSDKInitActions() {
            attemptToEnableSentry()
        }

        fun attemptToEnableSentry() {
            // Only two cases act: reporting wanted but not yet started starts Sentry, and
            // reporting unwanted but started stops it; the other two combinations leave everything
            // as is.
            if (session.sendCrashReports.isTrue() && session.isCrashReportingInitialized.isFalse()) {
                // Only initialize Sentry if it's available in the classpath
                if (SentryHelper.isSentryAvailable()) {
                    val sentryDsn = "https://examplePublicKey@o0.ingest.sentry.io/0"
                    SentryHelper.initSentry(session.application, sentryDsn)
                    // The flag is set only after a successful init path, so when Sentry is absent
                    // it stays false and every later call logs the warning again.
                    session.isCrashReportingInitialized = true
                } else {
                    Logger.log("⚠️ Crash reporting is enabled but Sentry is not available. To enable crash reporting, please add Sentry to your project:")
                    Logger.log("   • For Gradle: Add 'implementation \"io.sentry:sentry-android:8.16.0\"' to your dependencies")
                    Logger.log("   • For more details, see: https://docs.sentry.io/platforms/android/")
                }
            } else if (session.sendCrashReports.isFalse() && session.isCrashReportingInitialized.isTrue()) {
                SentryHelper.stopSentry()
                // Clearing the flag lets a later switch back to sendCrashReports start Sentry
                // again.
                session.isCrashReportingInitialized = false
            }
        }

        fun updateMessageChatWithDummyData(messageData: MessageData): MessageData {
            // copy returns a new MessageData in which every field except messageReferences is
            // carried over unchanged.
            return messageData.copy(messageReferences = dummyMessageReferences)
        }

        fun settingsFormExistFor(triggerType: TriggerTypeSDK): FormExistenceResult {
            // A missing settings response or missing feedback settings gives a null form, so
            // formExists is false.
            val settings = LifecycleVars.settingsResponse?.settings
            val form = settings?.feedbackSettings?.feedbackForm(triggerType)
            return FormExistenceResult(
                formExists = form != null,
                form = form
            )
        }

        fun isDevSDKMode(): Boolean {
            return session.sdkMode == SdkMode.DEV
        }

        fun isClientSDKMode(): Boolean {
            return session.sdkMode == SdkMode.CLIENT
        }

        fun getSDKVersion(): String {
            return "2.0.13"
        }

        data class FormExistenceResult(
            val formExists: Boolean,
            val form: FeedbackFormDataSDK?
        )

    }

    enum class KindlyActions: ActionProtocol {
        UPLOAD_DEVICE_TOKEN {
            // The initializer runs once, when the enum constant is created, so every read returns
            // the same suspend lambda.
            override val action: suspend () -> CompletableDeferred<Unit> = uploadDeviceTokenAction()
        }
    }

}
