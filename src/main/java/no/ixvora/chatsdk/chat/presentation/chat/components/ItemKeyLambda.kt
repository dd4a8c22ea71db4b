package no.ixvora.chatsdk.chat.presentation.chat.components

/**
 * Key provider for the chat list: maps an index to the key of the item at that index
 */
internal class ItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must lie within items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
