/*
 * A Compose semantics block that gives the attachment selection dialog a fixed test tag and a
 * description for screen readers.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag

internal class AttachmentDialogSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(properties: SemanticsPropertyReceiver) {
        properties.testTag = "dialog_attachment_selection"
        properties.contentDescription = "Attachment selection dialog"
    }
}
