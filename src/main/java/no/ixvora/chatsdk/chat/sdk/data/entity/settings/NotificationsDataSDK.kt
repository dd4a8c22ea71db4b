/*
 * Notification settings that Gson parses into tab, sound and bubble toggles plus push greeting
 * options.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.settings

import com.google.gson.annotations.SerializedName

/**
 * The use_push_greetings flag and the push_greetings list come from separate keys, so one can be
 * set while the other is null.
 */
data class NotificationsDataSDK (
        @SerializedName("tab_notification")
        val tabNotification: Boolean?,
        @SerializedName("sound_notification")
        val soundNotification: Boolean?,
        @SerializedName("bubble_notification")
        val bubbleNotification: Boolean?,
        @SerializedName("use_push_greetings")
        val usePushGreetings: Boolean?,
        @SerializedName("push_greetings")
        val pushGreetings: List<NotificationsPushGreetingsDataSDK>?
)
