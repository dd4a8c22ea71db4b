/*
 * Gson model of a feedback reply; feedbackId reads id from the nested data object.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response

import com.google.gson.annotations.SerializedName

data class SubmitFeedbackResponse(
    @SerializedName("data")
    val data: SubmitFeedbackData
) {
    val feedbackId: String
        get() = data.id
}
