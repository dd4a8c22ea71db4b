/*
 * Maps raw sentiment strings to four known singleton keys, keeping any other string as Unknown so
 * its original value survives.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.settings

sealed class SentimentKey(val stringValue: String) {
    object Positive : SentimentKey("positive")
    object Negative : SentimentKey("negative")
    object Neutral : SentimentKey("neutral")
    object NoSentiment : SentimentKey("no_sentiment")

    data class Unknown(val key: String) : SentimentKey(key)

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Positive" becomes Unknown("Positive").
         */
        fun fromString(key: String): SentimentKey = when (key) {
            "positive" -> Positive
            "negative" -> Negative
            "neutral" -> Neutral
            "no_sentiment" -> NoSentiment
            else -> Unknown(key)
        }
    }
}
