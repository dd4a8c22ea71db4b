/*
 * Animates a lazy chat list to its final message, then logs the target index at verbose level.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import androidx.compose.foundation.lazy.LazyListState

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.domain.MessageChat

private suspend fun autoScrollToLastItem(scrollState:LazyListState, listItems:List<MessageChat>) {
    // On an empty list this is -1, and that value goes to animateScrollToItem unchanged.
    val lastIndex = listItems.size - 1
    scrollState.animateScrollToItem(index = lastIndex)
    Logger.log(
        LogLevelEnum.VERBOSE,
        tag,
        "auto-scroll scrolled to index ${listItems.size - 1}"
    )
}
