/*
 * Groups a title, a list of EmojiItem options and an integer ratingSystem.
 */
package no.ixvora.chatsdk.chat.presentation.feedback.views

data class EmojiSelectionData(val title: String, val items: List<EmojiItem>, val ratingSystem: Int)
