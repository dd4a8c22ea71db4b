/*
 * Holds a button's untyped field map with string value and type, all empty by default.
 */
package no.ixvora.chatsdk.chat.presentation.webview

data class KindlyButtonClickEvent(
    val button: Map<String, Any> = emptyMap(),
    val value: String = "",
    val type: String = ""
)
