/*
 * Integer priority levels for the status bar, with each message kind mapped onto one of them.
 */
package no.ixvora.chatsdk.chat.presentation.statusbar

object StatusBarPriority {
    const val CRITICAL = 300
    const val HIGH = 200
    const val MEDIUM = 100
    const val LOW = 0

    /**
     * Each kind takes its level's value, so MAINTENANCE equals CRITICAL (300).
     */
    const val MAINTENANCE = CRITICAL
    const val CONNECTION_ERROR = HIGH
    const val HANDOVER = MEDIUM
    const val NO_INTERNET = LOW
}
