/*
 * Holds the chat's text resources read from JSON, one nullable TextPlaceholderSDK per UI label,
 * button or queue message, with each JSON key bound to its property through a Gson SerializedName
 * annotation.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.settings

import com.google.gson.annotations.SerializedName

/**
 * The SerializedName strings, not the property names, must match the incoming JSON, so a property
 * can be renamed freely but changing a key string breaks the mapping. For example,
 * "chat_settings_text" fills chatSettings, whose name lacks the Text suffix. A key missing from
 * the JSON leaves its property null, since every property is nullable. Callers must therefore
 * handle null for each text. When the class is built directly in Kotlin, only settingsButton and
 * cancelButton may be left out, because they alone default to null. Every other argument must be
 * passed explicitly, even if only as null.
 */
data class TextResourcesSDK(
    @SerializedName("placeholder")
    val placeholder: TextPlaceholderSDK?,
    @SerializedName("change_language_button")
    val changeLanguageButton: TextPlaceholderSDK?,
    @SerializedName("start_over_button")
    val startOverButton: TextPlaceholderSDK?,
    @SerializedName("download_button")
    val downloadButton: TextPlaceholderSDK?,
    @SerializedName("download_format_text")
    val downloadFormatText: TextPlaceholderSDK?,
    @SerializedName("delete_button")
    val deleteButton: TextPlaceholderSDK?,
    @SerializedName("delete_text")
    val deleteText: TextPlaceholderSDK?,
    @SerializedName("change_language_text")
    val changeLanguageText: TextPlaceholderSDK?,
    @SerializedName("cancel_chat_text")
    val cancelChatText: TextPlaceholderSDK?,
    @SerializedName("cancel_chat_button")
    val cancelChatButton: TextPlaceholderSDK?,
    @SerializedName("confirm_action_button")
    val confirmActionButton: TextPlaceholderSDK?,
    @SerializedName("chat_settings_text")
    val chatSettings: TextPlaceholderSDK?,
    @SerializedName("settings_button")
    val settingsButton: TextPlaceholderSDK? = null,
    @SerializedName("cancel_button")
    val cancelButton: TextPlaceholderSDK? = null,
    @SerializedName("handover_queue_text")
    val handoverQueueText: TextPlaceholderSDK?,
    @SerializedName("handover_queue_link")
    val handoverQueueLink: TextPlaceholderSDK?,
    @SerializedName("takeover_queue_text")
    val takeoverQueueText: TextPlaceholderSDK?,
    @SerializedName("takeover_queue_link")
    val takeoverQueueLink: TextPlaceholderSDK?,
    @SerializedName("leave_queue_text")
    val leaveQueueText: TextPlaceholderSDK?,
    @SerializedName("leave_queue_link")
    val leaveQueueLink: TextPlaceholderSDK?,
    @SerializedName("chatting_with_agent_text")
    val chattingWithAgentText: TextPlaceholderSDK?,
    @SerializedName("user_end_handover_button_text")
    val userEndHandoverButtonText: TextPlaceholderSDK?,
    @SerializedName("user_end_handover_modal_title_text")
    val userEndHandoverModalTitleText: TextPlaceholderSDK?,
    @SerializedName("user_end_handover_modal_description_text")
    val userEndHandoverModalDescriptionText: TextPlaceholderSDK?,
    @SerializedName("agent_joined_text")
    val agentJoinedText: TextPlaceholderSDK?,
    @SerializedName("agent_left_text")
    val agentLeftText: TextPlaceholderSDK?,
    @SerializedName("queue_position_text")
    val queuePositionText: TextPlaceholderSDK?,
    @SerializedName("estimated_time_text")
    val estimatedTimeText: TextPlaceholderSDK?,
)
