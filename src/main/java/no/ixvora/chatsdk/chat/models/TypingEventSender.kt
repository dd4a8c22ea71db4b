/*
 * Distinguishes whether a typing event comes from a bot or an agent.
 */
package no.ixvora.chatsdk.chat.models

enum class TypingEventSender {
    BOT,
    AGENT
}
