package no.ixvora.chatsdk.chat.sdk.data.entity

import com.google.gson.annotations.SerializedName

/**
 * Request body for changing the conversation language.
 */
data class LanguageSwitchRequest(
    @SerializedName("languageCode")
    val languageCode: String
)
