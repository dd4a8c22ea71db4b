/*
 * Gives every list index a null content type.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

class NoContentTypeFunction<T>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup is made for every index, so an index outside the list still throws.
        items[index]
        return null // All items are the same type
    }
}
