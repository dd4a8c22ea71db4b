/*
 * Forms the Gson body for submitting feedback, mapping each property to a snake_case JSON key.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request

import com.google.gson.annotations.SerializedName
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.TriggerTypeSDK

/**
 * Callers must supply every field except id, the only one with a default; id, freeformText and
 * formTitle also accept null, while buttonsChosen is a required list.
 */
data class SubmitFeedbackFeedbackRequest(
    @SerializedName("id")
    val id: String? = null,

    @SerializedName("language_code")
    val languageCode: String,

    @SerializedName("rating_system")
    val ratingSystem: Int,

    @SerializedName("trigger_type")
    val triggerType: TriggerTypeSDK,

    @SerializedName("index")
    val index: Int,

    @SerializedName("rating")
    val rating: String,

    @SerializedName("sentiment")
    val sentiment: String,

    @SerializedName("buttons_chosen")
    val buttonsChosen: List<String>,

    @SerializedName("freeform_text")
    val freeformText: String?,  // Can be null

    @SerializedName("form_title")
    val formTitle: String?  // Can be null
)
