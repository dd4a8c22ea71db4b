/*
 * Carries a chat notification's payload inside an Intent. putExtras writes a marker flag, the chat
 * id, title, body and a Bundle of string data, and read turns those extras back into an
 * ExternalNotification. The marker flag separates these taps from other intents.
 */
package no.ixvora.chatsdk.chat

import android.content.Intent
import android.os.Bundle
import no.ixvora.chatsdk.chat.domain.entites.ExternalNotification

object KindlyNotificationIntent {

    const val EXTRA_IS_KINDLY_NOTIFICATION = "no.ixvora.sdk.notification"
    const val EXTRA_CHAT_ID              = "no.ixvora.sdk.notification.chat_id"
    const val EXTRA_TITLE                = "no.ixvora.sdk.notification.title"
    const val EXTRA_BODY                 = "no.ixvora.sdk.notification.body"
    const val EXTRA_DATA                 = "no.ixvora.sdk.notification.data"

    /**
     * A null intent or one without the flag gives false, because the default is false and a null
     * result never equals true.
     */
    fun isKindlyNotificationTap(intent: Intent?): Boolean =
        intent?.getBooleanExtra(EXTRA_IS_KINDLY_NOTIFICATION, false) == true

    /** Reads the Kindly payload from [intent], or null if it is not a Kindly tap. */
    fun read(intent: Intent?): ExternalNotification? {
        if (intent == null || !isKindlyNotificationTap(intent)) return null
        // A missing chat id gives null even when the marker is set, while a missing title or body
        // becomes an empty string.
        val id = intent.getStringExtra(EXTRA_CHAT_ID) ?: return null
        val dataBundle = intent.getBundleExtra(EXTRA_DATA)
        // A key whose value is not a String maps to "", so {a="1", b=3} becomes {a="1", b=""}.
        // With no bundle the result is an empty map.
        val data = dataBundle
            ?.keySet()
            ?.associateWith { dataBundle.getString(it) ?: "" }
            ?: emptyMap()
        return ExternalNotification(
            id = id,
            title = intent.getStringExtra(EXTRA_TITLE) ?: "",
            body = intent.getStringExtra(EXTRA_BODY) ?: "",
            data = data,
        )
    }

    internal fun putExtras(intent: Intent, notification: ExternalNotification): Intent {
        // Returns the same intent after filling it, so the call can be chained.
        return intent.apply {
            putExtra(EXTRA_IS_KINDLY_NOTIFICATION, true)
            putExtra(EXTRA_CHAT_ID, notification.id)
            putExtra(EXTRA_TITLE, notification.title)
            putExtra(EXTRA_BODY, notification.body)
            val dataBundle = Bundle().apply {
                for ((k, v) in notification.data) putString(k, v)
            }
            putExtra(EXTRA_DATA, dataBundle)
        }
    }
}
