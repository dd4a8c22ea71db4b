/*
 * Maintenance alert settings that Gson reads from snake_case JSON keys.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.settings

import com.google.gson.annotations.SerializedName

/**
 * The enabled flag is a Boolean, while link text, link location and text content each hold a
 * TextPlaceholderSDK, and any field may be null.
 */
data class MaintenanceAlertSDK(
        @SerializedName("alert_enabled")
        val alertEnabled: Boolean?,
        @SerializedName("link_text")
        val linkText: TextPlaceholderSDK?,
        @SerializedName("link_location")
        val linkLocation: TextPlaceholderSDK?,
        @SerializedName("text_content")
        val textContent: TextPlaceholderSDK?
)
