/*
 * Holds an attachment's URL, with a creation value that may be null.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.data

data class FileAttachment(
    val url: String,
    val created: String?
)
