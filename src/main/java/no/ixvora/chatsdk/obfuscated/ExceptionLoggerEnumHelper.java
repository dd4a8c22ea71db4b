/*
 * Like the string-tag variant but tagged with a LoggerEnum; the message is appended in place to
 * the builder, and a null message becomes the text null.
 */
package no.ixvora.chatsdk.obfuscated;

import no.ixvora.chatsdk.chat.core.LogLevelEnum;
import no.ixvora.chatsdk.chat.core.Logger;
import no.ixvora.chatsdk.chat.core.LoggerEnum;

public abstract class ExceptionLoggerEnumHelper {
    /**
     * Helper method for Logger.log() with LoggerEnum tag
     */
    public static void logExceptionWithEnum(Exception e, StringBuilder sb, Logger logger, LogLevelEnum level, LoggerEnum loggerEnum) {
        logger.log(level, loggerEnum, sb.append(e.getMessage()).toString());
    }
}
