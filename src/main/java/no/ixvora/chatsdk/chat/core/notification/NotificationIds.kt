package no.ixvora.chatsdk.chat.core.notification

import java.util.concurrent.atomic.AtomicInteger

/**
 * Notification ids in the range 1..2^30, taken from a counter that starts at [seed].
 */
internal class NotificationIds(seed: Int) {

    private val counter = AtomicInteger(seed)

    /**
     * The mask keeps the low 30 bits, and + 1 shifts them to 1..2^30, so the id is never 0 or
     * negative, even after wrapping. For example, a counter of -1 gives 0x3fffffff + 1 = 2^30.
     */
    fun next(): Int = (counter.incrementAndGet() and 0x3fffffff) + 1

    companion object {
        /**
         * One counter for the whole process. The seed is the clock rather than a constant, so the
         * ids of two processes are unlikely to coincide.
         */
        val shared: NotificationIds = NotificationIds(System.currentTimeMillis().toInt())
    }
}
