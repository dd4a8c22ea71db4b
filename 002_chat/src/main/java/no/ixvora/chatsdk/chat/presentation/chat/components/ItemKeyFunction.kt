package no.ixvora.chatsdk.chat.presentation.chat.components

import no.ixvora.chatsdk.chat.domain.MessageChat

/**
 * Function that provides the key for LazyColumn items.
 *
 * Passes the index and the item at that index to [key].
 */
internal class ItemKeyFunction(
    private val key: (Int, MessageChat) -> Any,
    private val items: List<MessageChat>
) : (Int) -> Any {
    /**
     * The index must be within items, which must be the list the LazyColumn renders.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
