/*
 * A Compose semantics block that gives the camera button in the attachment dialog a fixed test tag
 * and a spoken description for accessibility.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag

internal class CameraSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(properties: SemanticsPropertyReceiver) {
        properties.testTag = "button_attachment_camera"
        properties.contentDescription = "Take photo with camera"
    }
}
