/*
 * Bundles a settings map with language and botKey strings, all empty by default.
 */
package no.ixvora.chatsdk.chat.presentation.webview

data class KindlyLoadEvent(
    val settings: Map<String, Any> = emptyMap(),
    val language: String = "",
    val botKey: String = ""
)
