/*
 * Semantics block for the message text field that assigns a fixed test tag and spoken description;
 * changing the tag string breaks any lookup by that tag.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag

internal object UserInputTextSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.testTag = "input_message_text_field"
        semantics.contentDescription = "Message input field"
    }
}
