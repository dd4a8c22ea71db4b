/*
 * A Compose semantics block that gives the gallery button a fixed test tag for UI tests and a
 * description read out by accessibility services.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag

internal class GallerySemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(properties: SemanticsPropertyReceiver) {
        properties.testTag = "button_attachment_gallery"
        properties.contentDescription = "Select from gallery"
    }
}
