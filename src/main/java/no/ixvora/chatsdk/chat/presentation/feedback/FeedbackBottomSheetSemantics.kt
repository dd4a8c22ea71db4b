/*
 * Sets Compose semantics on a node: the test tag feedback_bottom_sheet, which UI tests can look
 * up, and the content description "Feedback form", which accessibility services read.
 */
package no.ixvora.chatsdk.chat.presentation.feedback

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag

private object FeedbackBottomSheetSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.testTag = "feedback_bottom_sheet"
        receiver.contentDescription = "Feedback form"
    }
}
