/*
 * Gives the brand section's semantics node the test tag that UI tests look it up by and a
 * description spoken by accessibility services.
 */
package no.ixvora.chatsdk.chat.presentation.settings

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag

private object BrandViewSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.testTag = "view_brand"
        receiver.contentDescription = "Brand information"
    }
}
