/*
 * Pairs an icon's untyped field map with an action string, both empty by default.
 */
package no.ixvora.chatsdk.chat.presentation.webview

data class KindlyGlobalIconEvent(
    val icon: Map<String, Any> = emptyMap(),
    val action: String = ""
)
