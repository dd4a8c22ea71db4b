package no.ixvora.chatsdk.chat.presentation.chat.components

import no.ixvora.chatsdk.chat.domain.MessageChat

/**
 * Function that provides content types for LazyColumn items.
 *
 * The item at the index is looked up, but no content type is assigned.
 */
internal class ItemContentTypeFunction(
    private val items: List<MessageChat>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an out-of-range index, though its result is unused.
        items[index]
        return null
    }
}
