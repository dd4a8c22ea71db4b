package no.ixvora.chatsdk.chat.presentation.chat.components

/**
 * Helpers behind the text-input character limit.
 *
 * Lengths are counted in UTF-16 code units (`String.length`), so a supplementary-plane
 * character such as an emoji counts as two units.
 */
object InputLimit {
    /** The effective limit, or unlimited (`null`) when the limit is disabled or the value is missing/non-positive. */
    fun resolve(
        enabled: Boolean?,
        limit: Int?,
    ): Int? {
        // For example, enabled true with limit 0 gives null, meaning unlimited.
        if (enabled != true || limit == null || limit <= 0) return null
        return limit
    }

    /**
     * Clamps [text] to [limit] code units so the field is never allowed to exceed it, backing
     * off one unit when a high surrogate would otherwise be split from its pair.
     */
    fun clamp(
        text: String,
        limit: Int?,
    ): String {
        if (limit == null || limit <= 0 || text.length <= limit) return text
        var cut = limit
        // Example: "ab😀" is 4 units long. With limit 3, text[2] is a high surrogate, so cut drops
        // to 2 and the result is "ab".
        if (text[cut - 1].isHighSurrogate()) cut--
        return text.substring(0, cut)
    }

    /** The counter text, e.g. `12/100`, with the count capped at [limit]. */
    fun counterText(
        text: String,
        limit: Int,
    ): String = "${text.length.coerceAtMost(limit)}/$limit"
}
