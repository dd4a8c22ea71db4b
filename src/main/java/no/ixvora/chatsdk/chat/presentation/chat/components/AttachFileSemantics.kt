/*
 * Semantics block for the attach-file button that sets a fixed test tag and accessibility label,
 * so UI tests and screen readers can find the button.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag

internal object AttachFileSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.testTag = "button_attach_file"
        semantics.contentDescription = "Attach file"
    }
}
