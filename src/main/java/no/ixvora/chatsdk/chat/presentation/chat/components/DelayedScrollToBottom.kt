/*
 * Waits 300 milliseconds and then scrolls the list to the bottom through scrollToBottom; it
 * suspends, so it must be called from a coroutine.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.delay
import no.ixvora.chatsdk.chat.presentation.chat.ConversationUiState

@Suppress("SuspendFunction")
suspend fun delayedScrollToBottom(state: ConversationUiState.MessagesState, scrollState: LazyListState) {
    delay(300)
    scrollToBottom(state, scrollState)
}
