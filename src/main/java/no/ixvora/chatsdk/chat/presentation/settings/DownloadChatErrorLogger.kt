/*
 * Error callback for chat downloads that hands the exception to ExceptionLogger at ERROR level,
 * with the Logger object, a message prefix and the SettingsScreen tag.
 */
package no.ixvora.chatsdk.chat.presentation.settings

import no.ixvora.chatsdk.chat.ExceptionLogger
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger

internal object DownloadChatErrorLogger : (Exception) -> Unit {
    override fun invoke(e: Exception) {
        ExceptionLogger.logException(
            e,
            StringBuilder("error downloading chat: "),
            Logger,
            LogLevelEnum.ERROR,
            "SettingsScreen",
        )
    }
}
