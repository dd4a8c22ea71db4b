/*
 * A Compose semantics block that gives the attachment dialog's cancel button a fixed test tag for
 * UI tests and a description for screen readers.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag

internal class CancelSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(properties: SemanticsPropertyReceiver) {
        properties.testTag = "button_attachment_cancel"
        properties.contentDescription = "Cancel attachment selection"
    }
}
