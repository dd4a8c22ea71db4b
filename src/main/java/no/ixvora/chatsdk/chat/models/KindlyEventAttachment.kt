/*
 * Describes one attachment with six required strings, and equality compares all six of them.
 */
package no.ixvora.chatsdk.chat.models

data class KindlyEventAttachment(
    val id: String,
    val name: String,
    val format: String,
    val status: String,
    val sender: String,
    val storagePath: String
)
