/*
 * Marks a typing event as either the start or the end of typing.
 */
package no.ixvora.chatsdk.chat.models

enum class TypingEventType {
    STARTED,
    STOPPED
}
