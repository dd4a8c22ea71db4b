package no.ixvora.chatsdk.chat.presentation.chat.components

/**
 * Content type provider for the chat list; items carry no content type
 */
internal class ItemContentTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Its value is unused, but the read still throws for an out-of-range index.
        items[index]
        // Null puts every item under one shared content type.
        return null
    }
}
