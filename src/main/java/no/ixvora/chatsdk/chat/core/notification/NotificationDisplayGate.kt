package no.ixvora.chatsdk.chat.core.notification

import no.ixvora.chatsdk.chat.sdk.data.core.KindlyScreen

/** Decides whether a Kindly notification should be raised. */
internal object NotificationDisplayGate {

    fun decide(
        hostTakesOver: Boolean,
        isAppInBackground: Boolean,
        isChatVisible: Boolean,
        screen: KindlyScreen,
    ): NotificationDisplayDecision = when {
        // Host takeover is checked first, so it wins even while the chat is visible. In the
        // background a visible chat does not suppress the notification.
        hostTakesOver -> NotificationDisplayDecision.HOST_HANDLED

        // Suppressed only while the app is in the foreground with the chat screen showing.
        !isAppInBackground && isChatVisible && screen == KindlyScreen.CHAT ->
            NotificationDisplayDecision.SUPPRESSED_CHAT_VISIBLE

        else -> NotificationDisplayDecision.SHOW
    }
}
