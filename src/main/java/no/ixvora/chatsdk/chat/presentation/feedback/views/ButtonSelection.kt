/*
 * Carries a list of integer indices and a list of titles, with equality decided by value.
 */
package no.ixvora.chatsdk.chat.presentation.feedback.views

data class ButtonSelection(val indices: List<Int>, val titles: List<String>)
