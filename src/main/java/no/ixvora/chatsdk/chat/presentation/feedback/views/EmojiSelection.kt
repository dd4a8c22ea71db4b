/*
 * Pairs a chosen label text with its sentiment as one value.
 */
package no.ixvora.chatsdk.chat.presentation.feedback.views

data class EmojiSelection(val text: String, val sentiment: String)
