/*
 * Applies semantics to the delete-chat button, giving it a test tag matchable by exact string in
 * UI tests and a screen-reader description.
 */
package no.ixvora.chatsdk.chat.presentation.settings

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag

private object DeleteChatButtonSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.testTag = "button_settings_delete_chat"
        receiver.contentDescription = "Delete chat log"
    }
}
