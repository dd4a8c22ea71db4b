/*
 * Wraps one content string; as a plain class, instances compare by reference.
 */
package no.ixvora.chatsdk.chat.domain.entites

class ResponseData (
    val content: String,
)
