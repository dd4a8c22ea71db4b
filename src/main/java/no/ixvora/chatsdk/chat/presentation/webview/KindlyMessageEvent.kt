/*
 * Holds one message map and a chat log list of maps, both empty by default.
 */
package no.ixvora.chatsdk.chat.presentation.webview

data class KindlyMessageEvent(
    val message: Map<String, Any> = emptyMap(),
    val chatLog: List<Map<String, Any>> = emptyList()
)
