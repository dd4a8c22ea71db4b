/*
 * Groups a debug event's type, optional name, two untyped maps and state flags.
 */
package no.ixvora.chatsdk.chat.presentation.webview

data class KindlyDebugEvent(
    val type: String = "",
    val eventName: String? = null,
    val detail: Map<String, Any> = emptyMap(),
    val kindlyInfo: Map<String, Any> = emptyMap(),
    val stateChanged: Boolean = false,
    val previousState: Boolean? = null
)
