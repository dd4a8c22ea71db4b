/*
 * Value-type notification with id, title, body and a string-to-string data map.
 */
package no.ixvora.chatsdk.chat.domain.entites

data class ExternalNotification(
    val id: String,
    val title: String,
    val body: String,
    val data: Map<String, String>
)
