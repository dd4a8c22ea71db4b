/*
 * Carries a UI event's type, source and chatId strings plus an untyped value map.
 */
package no.ixvora.chatsdk.chat.presentation.webview

data class KindlyUIEvent(
    val type: String = "",
    val source: String = "",
    val chatId: String = "",
    val value: Map<String, Any> = emptyMap()
)
