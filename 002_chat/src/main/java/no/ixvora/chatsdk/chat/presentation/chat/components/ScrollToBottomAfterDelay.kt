/*
 * Waits briefly, then scrolls the given list state to the bottom.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.delay
import no.ixvora.chatsdk.chat.domain.MessageChat

suspend fun scrollToBottomAfterDelay(listItems: List<MessageChat>, scrollState: LazyListState) {
    // Pauses 300 ms first; cancelling the calling coroutine during this wait skips the scroll.
    delay(300L)
    scrollToBottom(listItems, scrollState)
}
