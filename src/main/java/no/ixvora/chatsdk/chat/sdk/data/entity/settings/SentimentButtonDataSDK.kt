/*
 * One sentiment button's id and label, with an accessibility identifier built from both.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.settings

data class SentimentButtonDataSDK(
    val id: String?,
    val text: String?
) {
    fun getAccessibilityId(): String {
        val cleanId = id?.takeIf { it.isNotEmpty() } ?: "unknown"
        // Example: id "1" and text "Very Good" give sentiment_button_1_very_good.
        val cleanText = text?.takeIf { it.isNotEmpty() }?.replace(" ", "_")?.lowercase() ?: "unlabeled"
        return "sentiment_button_${cleanId}_${cleanText}"
    }
}
