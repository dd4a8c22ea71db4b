/*
 * Labels the brand logo image's semantics node with a fixed test tag for UI tests and a
 * description that accessibility services read aloud.
 */
package no.ixvora.chatsdk.chat.presentation.settings

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag

private object BrandLogoSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.testTag = "image_brand_logo"
        receiver.contentDescription = "Kindly logo"
    }
}
