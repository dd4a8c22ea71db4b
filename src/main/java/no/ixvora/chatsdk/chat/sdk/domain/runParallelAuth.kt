/*
 * Runs the manager's post-connect auth and catches any Exception, so a failed auth never reaches
 * the caller. The failure is logged as a warning under the manager's tag and reported to Sentry
 * with a parallel_auth_failure action.
 */
package no.ixvora.chatsdk.chat.sdk.domain

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.obfuscated.ExceptionLoggerEnumHelper

/** Runs post-connect auth; failures are logged and reported, not rethrown. */
internal suspend fun runParallelAuth(manager: ChatManager) {
    try {
        manager.handlePostConnectAuth()
    } catch (e: Exception) {
        ExceptionLoggerEnumHelper.logExceptionWithEnum(
            e,
            StringBuilder("⚠️ Auth failed (non-fatal): "),
            Logger,
            LogLevelEnum.WARNING,
            manager.tag,
        )
        SentryHelper.reportError(e, extras = mapOf("action" to "parallel_auth_failure"))
    }
}
