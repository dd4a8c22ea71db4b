/*
 * Animates a lazy list to an item index, then writes a verbose log entry.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import androidx.compose.foundation.lazy.LazyListState
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger

internal suspend fun autoScrollToIndex(scrollState: LazyListState, targetIndex: Int) {
    scrollState.animateScrollToItem(targetIndex)
    // Reached only after the suspending scroll animation has finished.
    Logger.log(LogLevelEnum.VERBOSE, tag, "auto-scroll scrolled to index $targetIndex")
}
