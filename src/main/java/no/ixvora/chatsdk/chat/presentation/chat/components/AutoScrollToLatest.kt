/*
 * Animates a chat list to its last message and logs the index it targeted.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import androidx.compose.foundation.lazy.LazyListState
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.domain.MessageChat

internal suspend fun autoScrollToLatest(
    scrollState: LazyListState,
    listItems: List<MessageChat>
) {
    // The target index is the list size minus one, so a list of 5 messages scrolls to index 4.
    scrollState.animateScrollToItem(listItems.size - 1)
    Logger.log(LogLevelEnum.VERBOSE, tag, "auto-scroll scrolled to index ${listItems.size - 1}")
}
