/*
 * Semantics block for the chat message list: a test tag lets UI tests find the list, and
 * accessibility services read the content description.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag

private object ChatListSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semanticsReceiver: SemanticsPropertyReceiver) {
        semanticsReceiver.testTag = "list_chat_messages"
        semanticsReceiver.contentDescription = "Chat messages list"
    }
}
