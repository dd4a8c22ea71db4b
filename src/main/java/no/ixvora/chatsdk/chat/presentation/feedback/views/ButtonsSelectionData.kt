/*
 * Groups one title with a list of button titles, with equality decided by value.
 */
package no.ixvora.chatsdk.chat.presentation.feedback.views

data class ButtonsSelectionData(
    val title: String,
    val buttonTitles: List<String>
)
