/*
 * Builds a predicate that is true when an existing message was created less than 30 seconds from
 * the given one.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs
import no.ixvora.chatsdk.chat.domain.MessageChat

internal fun timestampCheck(chat: MessageChat) = { existingMsg: MessageChat ->
    runCatching {
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // A null or unparsable timestamp makes parse throw, so the predicate returns true.
        val t1 = f.parse(chat.created ?: "")?.time ?: 0L
        val t2 = f.parse(existingMsg.created ?: "")?.time ?: 0L
        abs(t1 - t2) < 30_000L // 30 seconds
    }.getOrDefault(true)
}
