package no.ixvora.chatsdk.chat.core.notification

/** The outcome of [NotificationDisplayGate]. */
internal enum class NotificationDisplayDecision {
    /** The host takes over the notification and this SDK stays silent. */
    HOST_HANDLED,

    /** The chat is on screen, so no notification is raised. */
    SUPPRESSED_CHAT_VISIBLE,

    /** Show the Kindly notification. */
    SHOW,
}
