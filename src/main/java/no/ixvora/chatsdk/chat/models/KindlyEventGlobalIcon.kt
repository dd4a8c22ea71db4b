/*
 * Holds one global icon action; source is "user" and value is null unless given.
 */
package no.ixvora.chatsdk.chat.models

data class KindlyEventGlobalIcon(
    val type: String,
    val source: String = "user",
    val value: Map<String, Any>? = null
)
