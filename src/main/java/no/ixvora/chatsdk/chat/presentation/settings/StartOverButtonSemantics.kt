/*
 * Gives the start-over button's semantics node a fixed test tag for UI tests and the description
 * that screen readers announce.
 */
package no.ixvora.chatsdk.chat.presentation.settings

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag

private object StartOverButtonSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.testTag = "button_settings_start_over"
        receiver.contentDescription = "Start over"
    }
}
