package no.ixvora.chatsdk.chat.core.notification

/** The outcome of posting a notification. */
internal enum class NotificationPostResult {
    /** The notification was posted. */
    POSTED,

    /** The notification permission is not granted. */
    PERMISSION_DENIED,

    /** Notifications are disabled for the app. */
    NOTIFICATIONS_DISABLED,

    /** Any other failure. */
    FAILED,
}
