package no.ixvora.chatsdk.chat.models

/** Who sent a [KindlyEventMessage]. */
enum class KindlyEventMessageSender {
    USER,
    BOT
}
