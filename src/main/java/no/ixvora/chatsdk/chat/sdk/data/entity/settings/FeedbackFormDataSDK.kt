package no.ixvora.chatsdk.chat.sdk.data.entity.settings

import com.google.gson.annotations.SerializedName

public data class FeedbackFormDataSDK(
    val id: String?,
    @SerializedName("is_active")
    val isActive: Boolean?,
    @SerializedName("form_title")
    val formTitle: String?,
    val headline: String?, // Headline text presented to the user
    @SerializedName("button_label")
    val buttonLabel: String?, // Label for the button to start providing feedback
    @SerializedName("next_button")
    val nextButton: String?, // Label for the button to go to the next step in the feedback flow
    @SerializedName("back_button")
    val backButton: String?, // Label for the button to return to the previous step
    @SerializedName("send_button")
    val sendButton: String?, // Label for the button to submit the final feedback
    @SerializedName("thanks_text")
    val thanksText: String?, // Text displayed to thank the user for providing feedback
    @SerializedName("feedback_type")
    val feedbackType: String?,
    @SerializedName("trigger_type")
    val triggerType: TriggerTypeSDK?,
    @SerializedName("rating_scale")
    val ratingScale: RatingScaleSDK?,
    @SerializedName("predefined_buttons")
    val predefinedButtons: PredefinedButtonsSDK?,
    @SerializedName("free_form")
    val freeForm: FreeFormSDK?,
    @SerializedName("url_for_feedback")
    val urlForFeedback: String?,
    @SerializedName("allow_bot_feedback_after_handover_feedback")
    val allowBotFeedbackAfterHandoverFeedback: Boolean?,
) {
    /**
     * Generates an accessibility ID for this feedback form.
     * Format: feedback_form_<id>_<title>
     * 
     * Examples:
     * - "Customer Satisfaction Survey" with ID "abc123" becomes "feedback_form_abc123_customer_satisfaction_survey"
     * - "NPS Rating" with ID "xyz789" becomes "feedback_form_xyz789_nps_rating"
     * - Missing title or ID gets replaced with "untitled" or "unknown" respectively
     */
    fun getAccessibilityId(): String {
        // An empty id falls back to "unknown" just as null does. A non-empty id is used unchanged,
        // keeping its spaces and case.
        val safeId = id?.takeIf { it.isNotEmpty() } ?: "unknown"
        // Only spaces become underscores; punctuation stays, so "Rate us!" gives "rate_us!". A
        // title of only spaces is not empty, so "  " gives "__", not "untitled".
        val safeTitle = formTitle?.takeIf { it.isNotEmpty() }?.replace(" ", "_")?.lowercase() ?: "untitled"
        return "feedback_form_${safeId}_${safeTitle}"
    }
}
