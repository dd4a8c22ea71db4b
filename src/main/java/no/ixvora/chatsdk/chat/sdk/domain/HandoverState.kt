/*
 * Lists the handover stages: none, requested, started and ended.
 */
package no.ixvora.chatsdk.chat.sdk.domain

enum class HandoverState {
    NONE,
    REQUESTED,
    STARTED,
    ENDED,
}
