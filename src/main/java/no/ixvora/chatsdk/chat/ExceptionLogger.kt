package no.ixvora.chatsdk.chat

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.obfuscated.ExceptionLogHelper
import no.ixvora.chatsdk.obfuscated.ExceptionLoggerEnumHelper

/**
 * The name callers log exceptions under; the work is done by the helpers in obfuscated.
 */
object ExceptionLogger {
    fun logException(e: Exception, sb: StringBuilder, logger: Logger, level: LogLevelEnum, tag: String) =
        ExceptionLogHelper.logException(e, sb, logger, level, tag)

    fun log(e: Exception, sb: StringBuilder, logger: Logger, level: LogLevelEnum, tag: LoggerEnum) =
        ExceptionLoggerEnumHelper.logExceptionWithEnum(e, sb, logger, level, tag)
}
