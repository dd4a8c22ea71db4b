/*
 * Adapts a two-argument key function to an index-only callback by looking up the item at that
 * index.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import no.ixvora.chatsdk.chat.domain.MessageChat

class ChatItemKey(
    val key: (index: Int, item: Any?) -> Any,
    val items: List<MessageChat>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
