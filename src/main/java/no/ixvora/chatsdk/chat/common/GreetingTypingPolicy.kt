package no.ixvora.chatsdk.chat.common

/**
 * Timing rules for greeting-driven typing indicators.
 *
 * The chat widget may show a typing bubble while a greeting is in flight. A normal TTL path keeps the
 * UI from getting stuck, and the WebSocket `stop` signal may be skipped while the greeting is still
 * waiting for its real chat message.
 */
object GreetingTypingPolicy {

    /** Seconds to wait before hide (when not awaiting a greeting message). */
    const val DEFAULT_TTL_SECONDS: Long = 10L

    /** Hard cap while waiting for the greeting [MessageChat]. */
    const val GREETING_WAIT_CAP_MS: Long = 20_000L

    /** How long to wait for the WebSocket to report subscribe/connect before treating realtime as unusable. */
    const val SUBSCRIPTION_WAIT_MS: Long = 3_000L

    /** [DEFAULT_TTL_SECONDS] in milliseconds. */
    const val DEFAULT_TTL_MS: Long = 10_000L

    /**
     * Milliseconds after show before the typing UI is cleared.
     *
     * When [awaitingGreeting] is true, the greeting [MessageChat] (or the surrounding timeout path) should
     * clear typing first, so this uses a cap instead of the short fallback TTL.
     *
     * @param ttlMs Explicit TTL; when null uses [DEFAULT_TTL_MS].
     * @param awaitingGreeting True when gating the real greeting message; use [GREETING_WAIT_CAP_MS].
     */
    fun autoHideDelayMs(ttlMs: Long?, awaitingGreeting: Boolean): Long {
        // While awaiting the greeting, ttlMs is ignored entirely and the delay is always 20_000
        // ms.
        if (awaitingGreeting) return GREETING_WAIT_CAP_MS
        // A null ttlMs gives 10_000 ms. An explicit 0 is returned as 0, not replaced by the
        // default.
        return ttlMs ?: DEFAULT_TTL_MS
    }

    /**
     * When false, incoming WebSocket `stop` (backend AI typing off) must not clear greeting typing.
     *
     * @param awaitingGreeting True while this session is gated on the greeting [MessageChat].
     */
    fun shouldHonourStop(awaitingGreeting: Boolean): Boolean = !awaitingGreeting
}
