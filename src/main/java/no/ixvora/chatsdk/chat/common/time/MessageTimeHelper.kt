package no.ixvora.chatsdk.chat.common.time

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import no.ixvora.chatsdk.chat.domain.MessageChat

object MessageTimeHelper {
    /**
     * 15 * 60 * 1000 = 900,000 ms.
     */
    private const val FIFTEEN_MINUTES_MS = 15 * 60 * 1000L

    /**
     * The 'Z' is matched as a literal, so the zone comes from this formatter's timeZone, which
     * is set to UTC when it is created.
     */
    val isoFormat8601: SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

    /**
     * Determines if a time header should be displayed above the message at given index.
     * Time headers are shown:
     * - For first message if it's not a typing indicator
     * - For later messages created at least 15 minutes ago, when switching
     *   to an own message or to a bot message
     */
    fun isNeedToShowTime(listItems: List<MessageChat>, index: Int): Boolean {
        val currentItem = listItems[index]

        // Always show for first message if not typing
        if (index == 0 && !currentItem.typing) {
            return true
        }

        // The first message while typing falls through to false.
        if (index > 0) {
            // Every message after the first must have a created timestamp; a null throws here.
            val current = currentItem.created!!
            // Check 15-minute rule
            if (isFifteen(current)) {
                val previousItem = listItems[index - 1]

                // Show when: not typing, previous was not mine, current is mine
                val userToBot = !currentItem.typing &&
                        !previousItem.isMine &&
                        currentItem.isMine

                // Show when: previous not from bot (null counts as not from bot), current from bot
                val fromUserToBot = previousItem.fromBot != true &&
                        currentItem.fromBot == true

                // The typing check applies only to the own-message rule; a typing bot message can
                // still get a header.
                return userToBot || fromUserToBot
            }
        }

        return false
    }

    /**
     * Checks if current time is at least 15 minutes after the given timestamp
     */
    fun isFifteen(timeToCalculate: String): Boolean {
        // parse throws ParseException on text it cannot read, so that exception reaches the
        // caller.
        val parsed = isoFormat8601.parse(timeToCalculate) ?: return false
        // The result depends on the current clock, so the same message can flip to true later.
        val currentTime = Date()
        val timeDiff = currentTime.time - parsed.time
        return timeDiff >= FIFTEEN_MINUTES_MS
    }

    /**
     * Returns current date in ISO 8601 format (UTC)
     */
    fun getISO8601StringForCurrentDate(): String {
        val date = Date()
        // Because the formatter is shared, this also makes isFifteen parse as UTC.
        isoFormat8601.timeZone = TimeZone.getTimeZone("UTC")
        return isoFormat8601.format(date)
    }
}
