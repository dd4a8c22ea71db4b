/*
 * Holds an event's type name and a data map, empty by default.
 */
package no.ixvora.chatsdk.chat.presentation.webview

data class KindlyWebEvent(
    val type: String,
    val data: Map<String, Any?> = emptyMap(),
)
