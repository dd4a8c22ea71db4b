package no.ixvora.chatsdk.chat.common

import no.ixvora.chatsdk.chat.domain.MessageChat

/**
 * True for assistant rows that can safely be split into several bubbles.
 */
fun MessageChat.allowsBubbleSplitting(): Boolean {
    // Own messages and typing rows are never split.
    if (isMine || typing) return false
    // Case-insensitive, and a null sender or handler passes.
    if (sender?.uppercase() == "USER" || sender?.uppercase() == "AGENT") return false
    if (handler?.uppercase() == "MIMIR") return false
    // Rows carrying references are kept whole.
    if (!messageReferences.isNullOrEmpty()) return false
    return true
}

/**
 * Splits this row into ordered copies. Returns a non-null, non-empty list — a list holding
 * only this row when it has a single segment. Splitting only happens when [allowsBubbleSplitting] is true.
 *
 * Each copy carries its segment index. On multiple segments, earlier fragments drop
 * [MessageChat.isSent], [MessageChat.isSeen], [MessageChat.uniqueHash] and references;
 * only the last row keeps them.
 */
fun MessageChat.bubbleSegments(): List<MessageChat> {
    val raw = message ?: return listOf(this)
    if (raw.isEmpty()) return listOf(this)
    if (!allowsBubbleSplitting()) return listOf(this)

    val segs = ChatBubbleSplitter.segments(raw)
    // One segment returns this row itself, untrimmed and with bubbleIndex unchanged, not a copy.
    if (segs.size < 2) return listOf(this)

    val lastIdx = segs.lastIndex
    val out = ArrayList<MessageChat>(segs.size)
    segs.forEachIndexed { i, text ->
        out.add(
            if (i == lastIdx) {
                // Only the last copy keeps images, send/seen state, uniqueHash and references.
                // With 3 segments, indices 0 and 1 are stripped and index 2 keeps them.
                copy(
                    message = text,
                    bubbleIndex = i,
                )
            } else {
                // Earlier fragments are stripped of status, hash, images and references so those
                // appear on a single bubble only.
                copy(
                    message = text,
                    images = emptyList(),
                    imageSource = emptyList(),
                    isSent = null,
                    isSeen = null,
                    uniqueHash = null,
                    featuredImages = mutableListOf(),
                    messageReferences = null,
                    bubbleIndex = i,
                )
            },
        )
    }
    return out
}
