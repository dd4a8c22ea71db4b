/*
 * Groups one title string with an ordered list of ButtonData entries.
 */
package no.ixvora.chatsdk.chat.presentation.feedback.helpers

data class SentimentData(
    val title: String,
    val buttons: List<ButtonData>,
)
