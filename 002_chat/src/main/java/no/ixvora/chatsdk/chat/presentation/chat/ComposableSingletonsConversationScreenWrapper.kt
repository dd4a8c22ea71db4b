/*
 * Defines a composable lambda that takes padding values and shows the conversation wrapper inside
 * a Box offset by the top padding only.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import no.ixvora.chatsdk.chat.presentation.chat.components.ConversationWrapper

internal val paddedConversationContent = @Composable { innerPadding: PaddingValues ->
    // Apply only the top padding
    Box(
        modifier = Modifier
            .padding(top = innerPadding.calculateTopPadding())
    ) {
        // Takes no arguments, so the padding reaches it only through the enclosing Box.
        ConversationWrapper()
    }
}
