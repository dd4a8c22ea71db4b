/*
 * Immutable option for one emoji: image URL, label, sentiment and rating flag.
 */
package no.ixvora.chatsdk.chat.presentation.feedback.views

data class EmojiItem(val imageUrl: String, val text: String, val sentiment: String,
                     val showRating: Boolean
)
