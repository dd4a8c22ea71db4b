/*
 * Gson model of a suggestion and its buttons, mapping JSON preface to imageUrl and message to
 * title.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class SuggestionSDK(
    @SerializedName("_id")
    val id: String?,

    @SerializedName("preface")
    val imageUrl: String?,

    @SerializedName("message")
    val title: String?,

    @SerializedName("buttons")
    val buttons: List<ButtonDataSDK> = emptyList()
) {
    // Helper function for consistent accessibility IDs
    fun getAccessibilityId(): String {
        val safeId = id?.takeIf { it.isNotEmpty() } ?: "unknown"
        val titleText = title?.takeIf { it.isNotEmpty() }
            ?.replace(" ", "_")
            ?.lowercase() ?: "untitled"

        // For id "a1" and title "Yes Please" this gives suggestion_a1_yes_please; a null or empty
        // id or title becomes unknown or untitled.
        return "suggestion_${safeId}_${titleText}"
    }
}
