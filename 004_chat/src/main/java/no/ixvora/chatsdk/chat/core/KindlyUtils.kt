/*
 * These companion helpers share the SDK session from SDKDependencies to control crash reporting,
 * report the SDK mode and look up feedback forms in the last settings response.
 * attemptToEnableSentry starts or stops Sentry so the session's initialized flag follows its
 * sendCrashReports setting, and performAfterSDKInitActions runs that check once the SDK has been
 * initialized. KindlyActions exposes the device-token upload as an ActionProtocol action.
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
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.TriggerTypeSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.feedbackForm

class KindlyUtils {

    enum class KindlyActions: ActionProtocol {
        UPLOAD_DEVICE_TOKEN {
            override val action: suspend () -> CompletableDeferred<Unit> = {
                uploadDeviceToken()
            }
        }
    }

    companion object {

        fun performAfterSDKInitActions() {
            attemptToEnableSentry()
        }

        fun attemptToEnableSentry() {
            // Acts only when the setting and the flag disagree: it starts Sentry when reports are
            // wanted but not yet started, and stops it when reports are off but it is running. Any
            // other combination leaves Sentry untouched, so repeated calls do nothing extra.
            if (session.sendCrashReports.isTrue() && session.isCrashReportingInitialized.isFalse()) {
                // When Sentry is missing, the initialized flag stays false, so a later call tries
                // again once the dependency is present.
                if (!SentryHelper.isSentryAvailable()) {
                    Logger.log("⚠️ Crash reporting is enabled but Sentry is not available. To enable crash reporting, please add Sentry to your project:")
                    Logger.log("   • For Gradle: Add 'implementation \"io.sentry:sentry-android:8.16.0\"' to your dependencies")
                    Logger.log("   • For more details, see: https://docs.sentry.io/platforms/android/")
                    return
                }
                SentryHelper.initSentry(
                    session.application,
                    "YOUR_SENTRY_DSN",
                )
                session.isCrashReportingInitialized = true
            } else if (session.sendCrashReports.isFalse() && session.isCrashReportingInitialized.isTrue()) {
                SentryHelper.stopSentry()
                session.isCrashReportingInitialized = false
            }
        }

        /**
         * Looked up on every access rather than cached, so it always follows the session
         * SDKDependencies holds at call time.
         */
        private val session: Session
            get() = SDKDependencies.session

        /**
         * Returns a copy in which only messageReferences is replaced; the messageData passed in is
         * left unchanged.
         */
        fun updateMessageChatWithDummyData(messageData: MessageData): MessageData {
            return messageData.copy(
                messageReferences = dummyMessageReferences
            )
        }

        fun getSDKVersion(): String {
            return "2.0.0"
        }

        fun settingsFormExistFor(triggerType: TriggerTypeSDK): FormExistenceResult {
            // A null at any link (no settings response, no settings or no feedback settings) gives
            // formExists false with a null form.
            val feedbackForm = LifecycleVars.settingsResponse?.settings
                ?.feedbackSettings
                ?.feedbackForm(triggerType)
            return FormExistenceResult(
                formExists = feedbackForm != null,
                form = feedbackForm
            )
        }

        fun isDevSDKMode(): Boolean {
            return session.sdkMode == SdkMode.DEV
        }

        fun isClientSDKMode(): Boolean {
            return session.sdkMode == SdkMode.CLIENT
        }

        data class FormExistenceResult(
            val formExists: Boolean,
            val form: FeedbackFormDataSDK?
        )
    }
}
