/*
 * Holds a feedback setting's id and its list of forms, both nullable.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.settings

data class LanguageFeedbackSettingSDK(
        val id: String?,
        val forms: List<FeedbackFormDataSDK>?
)
