package no.ixvora.chatsdk.chat.sdk.domain

import java.util.concurrent.CancellationException

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.sdk.data.core.AuthAttempt
import no.ixvora.chatsdk.chat.sdk.data.core.AuthOutcome

/**
 * Runs the post-connect auth. Cancellation is rethrown; any other failure is
 * logged, reported and mapped to a NETWORK_ERROR attempt.
 */
internal suspend fun ChatManager.authDeferredAttempt(): AuthAttempt {
    return try {
        handlePostConnectAuth()
    } catch (ce: CancellationException) {
        // Cancellation is rethrown, never mapped to an AuthAttempt.
        throw ce
    } catch (e: Exception) {
        // Logged as a warning because a failed auth does not stop the chat.
        Logger.log(LogLevelEnum.WARNING, tag, "⚠️ Auth failed (non-fatal): ${e.message}")
        SentryHelper.reportError(e,
            extras = mapOf("action" to "parallel_auth_failure"))
        // Every non-cancellation exception maps to NETWORK_ERROR. Only its class name is kept.
        AuthAttempt(AuthOutcome.NETWORK_ERROR, errorType = e::class.java.simpleName)
    }
}
