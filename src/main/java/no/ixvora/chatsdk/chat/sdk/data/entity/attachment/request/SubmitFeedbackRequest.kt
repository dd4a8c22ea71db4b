/*
 * Gson request body that wraps the feedback payload under a single "feedback" key.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request

import com.google.gson.annotations.SerializedName

data class SubmitFeedbackRequest(
    @SerializedName("feedback") val feedback: SubmitFeedbackFeedbackRequest
)
