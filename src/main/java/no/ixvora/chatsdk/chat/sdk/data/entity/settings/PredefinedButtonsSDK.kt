/*
 * Gson-deserialized button settings: sentiment groups keyed by raw strings plus two flags, each
 * null when absent from JSON.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.settings

import com.google.gson.annotations.SerializedName

data class PredefinedButtonsSDK(
    @SerializedName("sentiments")
    val rawSentiments: Map<String, SentimentDataSDK>?,
    @SerializedName("enable_step")
    val enableStep: Boolean?,
    @SerializedName("use_sentiment_buttons")
    val useSentimentButtons: Boolean?
)
