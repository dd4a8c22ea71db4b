/*
 * Describes one typing start or stop by a sender, timestamped when constructed.
 */
package no.ixvora.chatsdk.chat.models

import java.util.Date

data class TypingEvent(
    val type: TypingEventType,
    val sender: TypingEventSender,
    val duration: Long? = null,
    val timestamp: Date = Date()
)
