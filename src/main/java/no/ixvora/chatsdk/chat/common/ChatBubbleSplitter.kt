package no.ixvora.chatsdk.chat.common

/**
 * Offline-playable chat heuristic: split an assistant **message string** into several UI bubbles
 * when the author clearly packed more than one paragraph (<br> runs and/or blank lines).
 */
object ChatBubbleSplitter {

    /**
     * Only runs of three or more <br> tags split, so "a<br><br><br>b" gives ["a","b"], while one
     * or two tags stay inside a bubble.
     */
    private val BREAK_RUN = Regex("(?:<br\\b[^>]*>){3,}", RegexOption.IGNORE_CASE)
    private val BLANK_LINE = Regex("\n\\s*\n")

    fun segments(message: String): List<String> {
        val parts = message
            .split(BREAK_RUN)
            .flatMap { it.split(BLANK_LINE) }
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // With fewer than two non-empty parts, the original message comes back untrimmed.
        return if (parts.size > 1) parts else listOf(message)
    }
}
