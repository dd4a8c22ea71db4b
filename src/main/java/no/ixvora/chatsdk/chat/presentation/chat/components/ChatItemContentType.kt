/*
 * Supplies the lazy list's content-type callback; every index yields null, so all rows share one
 * type.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import no.ixvora.chatsdk.chat.domain.MessageChat

class ChatItemContentType(
    private val items: List<MessageChat>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_VARIABLE")
        val message = items[index]
        // Items get no content type
        return null
    }
}
