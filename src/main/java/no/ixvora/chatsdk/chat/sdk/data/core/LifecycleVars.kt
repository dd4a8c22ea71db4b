package no.ixvora.chatsdk.chat.sdk.data.core

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import no.ixvora.chatsdk.chat.common.KindlySDKInteraction
import no.ixvora.chatsdk.chat.presentation.ChatSDKActivity
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.MaintenanceAlertSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.SettingsResponse
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.TriggerTypeSDK
import org.koin.core.Koin

/**
 * Process-wide state held in a companion object. Apart from the AtomicBoolean, fields are plain
 * vars with no synchronization.
 */
internal class LifecycleVars {
    companion object {

        // Shared component state
        val isCancellationInProgress = AtomicBoolean(false)
        var pendingConnectRequest: (() -> Unit)? = null
        
        // SDK configuration state
        var kindlyContext: Map<String, String>? = null
        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException.
         */
        lateinit var koin: Koin
        var kindlyInterface: KindlySDKInteraction? = null
        var mainActivity: ChatSDKActivity? = null

        // Greeting parameters
        var triggerDialogueId: String? = null
        var includeGreetings: Boolean? = null
        var shouldGreet: Boolean? = null
        
        // Server settings
        var settingsResponse: SettingsResponse? = null
        /** Overrides that SettingsOverrideHelper merges into the raw settings JSON; null applies none. */
        var settingsOverrides: Map<String, Any?>? = null
        
        // Feedback form tracking per conversation type
        var handoverFeedbackFormShowCount: Int = 0
        var botFeedbackFormShowCount: Int = 0
        var handoverFeedbackId: String? = null
        /** Set once a handover is requested or started, for the feedback choice at the chat's end. */
        var hasRequestedHandoverAtLeastOnce: Boolean = false
        /** When the app last came back from the background (AppStateObserver sets it), or null. */
        var resumedFromBackgroundAt: Long? = null

        /** True for 30 s after the app comes back from the background, while its connection recovers. */
        fun wasBackgroundedRecently(): Boolean =
            resumedFromBackgroundAt?.let { System.currentTimeMillis() - it < 30_000 } ?: false
        var botFeedbackId: String? = null
        
        /**
         * Only triggerDialogueId counts here; the other two greeting flags are ignored.
         */
        val hasGreetingParams: Boolean
            get() = triggerDialogueId != null
        
        // Maintenance alert state - reactive flow
        private val maintenanceAlertFlow = MutableStateFlow<MaintenanceAlertSDK?>(null)
        var maintenanceAlertDismissed: Boolean = false
        
        /**
         * Null when no alert is set, which is distinct from false.
         */
        val maintenanceModeEnabled: Boolean?
            get() = maintenanceAlertFlow.value?.alertEnabled
        
        fun updateMaintenanceAlert(maintenanceAlert: MaintenanceAlertSDK?) {
            maintenanceAlertFlow.value = maintenanceAlert
        }
        
        /**
         * A StateFlow: new collectors get the current value at once, and an equal value is not
         * emitted twice.
         */
        fun observeMaintenanceAlert(): Flow<MaintenanceAlertSDK?> {
            return maintenanceAlertFlow
        }
        
        // Chat termination state
        var chatWasEnded: Boolean = false
        
        // Welcome page state
        var hasShownWelcomePage: Boolean = false
        
        // Compliance state
        var hasShownComplianceBanner: Boolean = false
        var hasAcceptedCompliance: Boolean = false
        
        fun resetGreetings() {
            // When triggerDialogueId is null this returns early, so includeGreetings and
            // shouldGreet keep any values they hold.
            if (!hasGreetingParams) return
            triggerDialogueId = null
            includeGreetings = null
            shouldGreet = null
        }
        
        fun clearFeedbackIds(triggerType: TriggerTypeSDK? = null) {
            when (triggerType) {
                TriggerTypeSDK.HANDOVER_CONVERSATION -> {
                    handoverFeedbackId = null
                }
                TriggerTypeSDK.BOT_CONVERSATION -> {
                    botFeedbackId = null
                }
                // Null clears both IDs, while trigger types not listed clear nothing.
                null -> {
                    // Clear all if no trigger type specified
                    handoverFeedbackId = null
                    botFeedbackId = null
                }
                else -> Unit
            }
        }
        
        /**
         * Greeting parameters, settings, chatWasEnded and hasShownComplianceBanner are also left
         * as they are.
         */
        fun clear() {
            handoverFeedbackFormShowCount = 0
            botFeedbackFormShowCount = 0
            maintenanceAlertDismissed = false
            handoverFeedbackId = null
            botFeedbackId = null
            hasShownWelcomePage = false
            // The maintenance alert and hasAcceptedCompliance are not cleared
        }
    }
}
