/*
 * Wraps a single title string as an immutable value.
 */
package no.ixvora.chatsdk.chat.presentation.feedback.views

data class TextInputData(val title: String)
