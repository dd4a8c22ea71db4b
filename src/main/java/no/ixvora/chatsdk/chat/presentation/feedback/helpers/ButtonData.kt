/*
 * Pairs an id string with a text string as an immutable value.
 */
package no.ixvora.chatsdk.chat.presentation.feedback.helpers

data class ButtonData(
    val id: String,
    val text: String,
)
