/*
 * Holds the chat UI color settings that Gson reads from settings JSON, matching each snake_case
 * key named in @SerializedName. Each of the fourteen values is a nullable String, so a key missing
 * from the payload leaves that field null.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.settings

import com.google.gson.annotations.SerializedName

/**
 * No defaults are set and the strings are not parsed into colors here, so every reader must handle
 * null for each color on its own.
 */
data class StyleDataSDK(
    @SerializedName("color_button_outline") val colorButtonOutline: String?,
    @SerializedName("color_chat_log_elements") val colorChatLogElements: String?,
    @SerializedName("color_button_background") val colorButtonBackground: String?,
    @SerializedName("color_bubble_button_background") val colorBubbleButtonBackground: String?,
    @SerializedName("color_button_text") val colorButtonText: String?,
    @SerializedName("color_background") val colorBackground: String?,
    @SerializedName("color_header_background") val colorHeaderBackground: String?,
    @SerializedName("color_header_text") val colorHeaderText: String?,
    @SerializedName("color_input_background") val colorInputBackground: String?,
    @SerializedName("color_input_text") val colorInputText: String?,
    @SerializedName("color_user_message_background") val colorUserMessageBackground: String?,
    @SerializedName("color_user_message_text_color") val colorUserMessageTextColor: String?,
    @SerializedName("color_bot_message_background") val colorBotMessageBackground: String?,
    @SerializedName("color_bot_message_text_color") val colorBotMessageTextColor: String?
)
