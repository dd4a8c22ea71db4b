/*
 * Logs an exception's message under a string tag by appending it to the caller's builder, which
 * keeps the appended text.
 */
package no.ixvora.chatsdk.obfuscated;

import no.ixvora.chatsdk.chat.core.LogLevelEnum;
import no.ixvora.chatsdk.chat.core.Logger;

public abstract class ExceptionLogHelper {
    /**
     * Helper method for Logger.log() with String tag
     */
    public static void logException(Exception e, StringBuilder sb, Logger logger, LogLevelEnum level, String tag) {
        logger.log(level, tag, sb.append(e.getMessage()).toString());
    }
}
