/*
 * Shows the conversation wrapper inside a box that takes only the top inset from the given padding
 * values, so bottom and side insets are not applied here.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import no.ixvora.chatsdk.chat.presentation.chat.components.ConversationWrapper

@Composable
internal fun ConversationScreenWrapperContent(values: PaddingValues) {
    Box(modifier = Modifier.padding(top = values.calculateTopPadding())) {
        ConversationWrapper()
    }
}
