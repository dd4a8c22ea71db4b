/*
 * One push greeting entry as Gson parses it.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.settings

import com.google.gson.annotations.SerializedName

/**
 * Enabled, title and message are string-keyed maps while url is a single string, and only
 * autopopup_time needs an explicit JSON name.
 */
data class NotificationsPushGreetingsDataSDK (
        val enabled: Map<String, Boolean>?,
        val title: Map<String, String>?,
        val url: String?,
        val message: Map<String, String>?,
        @SerializedName("autopopup_time")
        val autopopupTime: Int?
)
