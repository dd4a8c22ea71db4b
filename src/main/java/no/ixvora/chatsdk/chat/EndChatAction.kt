/*
 * Runs when a chat disconnect finishes. It stops the timeout job, logs the event, and records a
 * breadcrumb with the pending-request and connection state. It then closes the SDK UI, unless a
 * new connection request is already waiting.
 */
package no.ixvora.chatsdk.chat

import kotlinx.coroutines.Job

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars

internal class EndChatAction(
    private val timeoutJob: Job,
    private val sdk: ChatKindlySDK,
) : () -> Unit {
    override fun invoke() {
        // This runs first so the timeout job does not keep running after the disconnect has
        // already completed.
        timeoutJob.cancel()  // Cancel timeout failsafe
        Logger.log(LogLevelEnum.DEBUG, "END_CHAT", "🔌 Disconnect completed")

        // The breadcrumb captures whether a connect request is pending, which is the same check
        // that picks the branch below, along with the current connection state.
        SentryHelper.addBreadcrumb(
            "cancel_flow",
            "endChat() disconnect callback - completed",
            null,
            mapOf(
                "pendingConnectRequest" to (LifecycleVars.pendingConnectRequest != null).toString(),
                "connectionState" to sdk.session.connectionState.value.toString()
            )
        )

        // Only close if no pending connection request; otherwise the new chat handles the UI
        if (LifecycleVars.pendingConnectRequest != null) {
            Logger.log(
                LogLevelEnum.DEBUG,
                "END_CHAT",
                "🔄 Pending connect request exists, skipping close() - new chat will handle UI"
            )
        } else {
            Logger.log(LogLevelEnum.DEBUG, "END_CHAT", "🔌 No pending connect request, closing UI")
            sdk.close()  // Clean up and close
        }

        // This is logged on both branches; the close() call is the only step that differs between
        // them.
        Logger.log(
            LogLevelEnum.DEBUG,
            "END_CHAT",
            "🏁 endChat() completed - chat disconnected, SDK remains initialized"
        )
    }
}
