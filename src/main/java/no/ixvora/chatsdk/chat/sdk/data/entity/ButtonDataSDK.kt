/*
 * Holds one button as Gson maps it from JSON fields, and builds an accessibility id from its id
 * and label.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class ButtonDataSDK(
    @SerializedName("id")
    val id: String?,

    @SerializedName("button_type")
    val buttonType: String?,

    @SerializedName("language_code")
    val languageCode: String?,

    @SerializedName("label")
    val label: String = "",

    @SerializedName("value")
    val value: String?,

    @SerializedName("index")
    val index: Int?,

    @SerializedName("created_at")
    val createdAt: String?,

    @SerializedName("updated_at")
    val updatedAt: String?,

    @SerializedName("is_active")
    val isActive: Boolean = true,

    @SerializedName("hide_outside_business_hours")
    val hideOutsideBusinessHours: Boolean?,

    @SerializedName("context")
    val context: Map<String, Any>? = null,
) {
    /**
     * Example: id "42" with label "Talk to agent" gives suggestion_button_42_talk_to_agent, while
     * a null or empty id becomes unknown and an empty label becomes unlabeled.
     */
    fun getAccessibilityId(): String{
        val safeId = id.takeIf { !it.isNullOrEmpty() } ?: "unknown"
        // Only spaces become underscores, so other punctuation stays in the id.
        val safeLabel = label.takeIf { it.isNotEmpty() }?.replace(" ", "_")?.lowercase() ?: "unlabeled"
        return "suggestion_button_${safeId}_$safeLabel"
    }
}
