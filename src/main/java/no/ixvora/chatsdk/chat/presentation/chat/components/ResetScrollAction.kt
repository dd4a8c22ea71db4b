/*
 * An action that logs the list size and the first visible index for debugging, then scrolls the
 * chat list to the bottom after a delay.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.presentation.chat.ConversationUiState

private class ResetScrollAction(
    private val listItems: List<MessageChat>,
    private val scrollState: LazyListState,
    private val coroutineScope: CoroutineScope,
    private val state: ConversationUiState.MessagesState
) : () -> Unit {
    override fun invoke() {
        Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle,"\uD83D\uDD04 resetScroll called!")
        Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle,"   - listItems.size: ${listItems.size}")
        // These values are read when invoke runs, before the delayed scroll, so they show the
        // position before the reset.
        Logger.log(LogLevelEnum.DEBUG, LoggerEnum.viewCycle,"   - scrollState.firstVisibleItemIndex: ${scrollState.firstVisibleItemIndex}")

        // Launching means invoke returns at once. The 300 ms delay runs inside the coroutine, and
        // if the scope is cancelled first, the scroll never happens.
        coroutineScope.launch {
            delay(300)
            scrollToBottom(state, scrollState)
        }

    }
}
