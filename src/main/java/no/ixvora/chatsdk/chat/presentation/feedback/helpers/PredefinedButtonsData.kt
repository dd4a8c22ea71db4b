/*
 * Maps each SentimentKey to its SentimentData, a title with ButtonData entries.
 */
package no.ixvora.chatsdk.chat.presentation.feedback.helpers

import no.ixvora.chatsdk.chat.sdk.data.entity.settings.SentimentKey

data class PredefinedButtonsData(
    val sentiments: Map<SentimentKey, SentimentData>,
)
