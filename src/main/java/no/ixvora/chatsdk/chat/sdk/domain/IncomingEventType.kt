/*
 * Closed set of incoming event kinds, so a when over it can be exhaustive.
 */
package no.ixvora.chatsdk.chat.sdk.domain

internal sealed class IncomingEventType {
    /**
     * isAgent marks whether an agent is the one typing.
     */
    data class TypingStarted(val isAgent: Boolean) : IncomingEventType()

    data class TypingStopped(val isAgent: Boolean) : IncomingEventType()

    object Message : IncomingEventType()

    object Attachments : IncomingEventType()

    object Takeover : IncomingEventType()
}
