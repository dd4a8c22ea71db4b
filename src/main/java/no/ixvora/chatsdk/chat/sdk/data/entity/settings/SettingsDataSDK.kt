/*
 * Holds chat settings that Gson reads from JSON, binding each property to a snake_case key through
 * its SerializedName annotation so Kotlin names can differ from the wire names. Nested lists, a
 * string-keyed map and a nested object are read into the other SDK types named here.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.settings

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and none has a default, so a key that is absent or sent as null
 * leaves that property null. Callers must handle null for values such as typingDuration rather
 * than assume zero or false. Renaming a property keeps the mapping only while its SerializedName
 * string stays the same.
 */
data class SettingsDataSDK(
    @SerializedName("id")
    val id: Int?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("languages")
    val languages: List<LanguagesDataSDK>?,
    @SerializedName("supported_languages")
    val supportedLanguages: List<SupportedLanguageDataSDK>?,
    @SerializedName("live_translation_language_codes")
    val liveTranslationLanguageCodes: List<String>?,
    @SerializedName("avatar")
    val avatar: String?,
    @SerializedName("bubble_size")
    val bubbleSize: String?,
    @SerializedName("use_bubble_outline")
    val useBubbleOutline: Boolean?,
    @SerializedName("typing_indicator")
    val typingIndicator: Boolean?,
    @SerializedName("typing_duration")
    val typingDuration: Int?,
    @SerializedName("disabled_transports")
    val disabledTransports: List<String>?,
    @SerializedName("user_idle_timeout_seconds")
    val userIdleTimeoutSeconds: Int?,
    @SerializedName("updated_at")
    val updatedAt: String?,
    @SerializedName("show_takeover_queue")
    val showTakeoverQueue: Boolean?,
    @SerializedName("no_feedback_after_handover")
    val noFeedbackAfterHandover: Boolean?,
    @SerializedName("handover_mode")
    val handoverMode: String?,
    @SerializedName("chatbubble_heartbeat_enabled")
    val chatbubbleHeartbeatEnabled: Boolean?,
    @SerializedName("chatbubble_heartbeat_ttl_s")
    val chatbubbleHeartbeatTtlS: Int?,
    @SerializedName("text_right_to_left")
    val textRightToLeft: Boolean?,
    @SerializedName("feedback_settings")
    val feedbackSettings: Map<String, LanguageFeedbackSettingSDK>?,
    @SerializedName("compliance_settings")
    val complianceSettings: ComplianceSettingsSDK?,
)
