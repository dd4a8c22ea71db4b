/*
 * Wraps an index-and-item key function as an index-only key lookup over a fixed list.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

class ItemKeyFunction<T>(private val key: (index: Int, item: T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
