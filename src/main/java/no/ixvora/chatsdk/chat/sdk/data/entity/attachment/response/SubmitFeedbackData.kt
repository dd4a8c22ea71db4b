/*
 * Gson model that reads only the "id" field from its JSON.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response

import com.google.gson.annotations.SerializedName

data class SubmitFeedbackData(
        @SerializedName("id")
        val id: String)
