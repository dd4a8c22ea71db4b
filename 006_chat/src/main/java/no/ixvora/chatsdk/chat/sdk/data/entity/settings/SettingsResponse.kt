/*
 * Holds the decoded settings payload: required settings, style and text sections, plus optional
 * sections whose JSON keys are mapped from snake_case names.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Under default Json settings only locales may be absent from the input; the other nullable
 * sections must still appear, even as null.
 */
@Serializable
internal data class SettingsResponse(
    val settings: SettingsDataSDK,
    val style: StyleDataSDK,
    val text: TextResourcesSDK,
    @SerialName("maintenance_alert") val maintenanceAlert: MaintenanceAlertSDK?,
    val notifications: NotificationsDataSDK?,
    @SerialName("welcome_page") val welcomePage: WelcomePageDataSDK?,
    @SerialName("chatbubble") val chatBubble: ChatBubbleDataSDK?,
    @SerialName("feedback_form") val feedbackForm: FeedbackFormDataSDK?,
    val locales: Map<String, Map<String, String>>? = null
)
