/*
 * Maps the settings JSON payload with Gson, each SerializedName key naming one top-level section;
 * three sections are declared non-null and five nullable.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.settings

import com.google.gson.annotations.SerializedName

/**
 * Gson ignores Kotlin nullability, so a missing settings, style or text key still leaves null in
 * that property.
 */
data class SettingsResponse(
    @SerializedName("settings")
    val settings: SettingsDataSDK,

    @SerializedName("style")
    val style: StyleDataSDK,

    @SerializedName("text")
    val text: TextResourcesSDK,

    @SerializedName("maintenance_alert")
    val maintenanceAlert: MaintenanceAlertSDK?,

    @SerializedName("notifications")
    val notifications: NotificationsDataSDK?,

    @SerializedName("welcome_page")
    val welcomePage: WelcomePageDataSDK?,

    @SerializedName("chatbubble")
    val chatBubble: ChatBubbleDataSDK?,

    @SerializedName("feedback_form")
    val feedbackForm: FeedbackFormDataSDK?,

    )
