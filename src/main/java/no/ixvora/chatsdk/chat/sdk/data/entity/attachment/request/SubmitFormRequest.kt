/*
 * Gson request body for a form submission, pairing a submission id and a flat string-to-string
 * context map with the form's state.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request

import com.google.gson.annotations.SerializedName

data class SubmitFormRequest(
    @SerializedName("submission_id") val submissionId: String,
    @SerializedName("context") val context: Map<String, String>,
    @SerializedName("state") val state: FormState
)
