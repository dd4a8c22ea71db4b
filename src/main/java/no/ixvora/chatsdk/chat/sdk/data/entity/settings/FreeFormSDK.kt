package no.ixvora.chatsdk.chat.sdk.data.entity.settings

import com.google.gson.annotations.SerializedName

data class FreeFormSDK(
    val title: String?,
    @SerializedName("enable_step")
    val enableStep: Boolean?,
    val placeholder: String?
) {
    /**
     * Generates an accessibility ID for this free form field.
     * Format: free_form_<title>
     * 
     * Examples:
     * - "Additional Comments" becomes "free_form_additional_comments"
     * - "Please describe your experience" becomes "free_form_please_describe_your_experience"
     * - Missing title gets replaced with "untitled"
     */
    fun getAccessibilityId(): String {
        // Only spaces are replaced, so "Tell us more?" gives "free_form_tell_us_more?". A
        // whitespace-only title yields underscores, not "untitled".
        val safeTitle = title?.takeIf { it.isNotEmpty() }?.replace(" ", "_")?.lowercase() ?: "untitled"
        return "free_form_${safeTitle}"
    }
}
