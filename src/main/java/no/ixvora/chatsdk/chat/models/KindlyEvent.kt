/*
 * Holds an event's type and detail; the timestamp defaults to when the object is constructed.
 */
package no.ixvora.chatsdk.chat.models

import java.util.Date

data class KindlyEvent(
    val type: KindlyEventType,
    val detail: KindlyEventDetail,
    val timestamp: Date = Date(),
)
