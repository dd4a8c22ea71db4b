/*
 * Provides the conversation screen body as a composable lambda that takes PaddingValues from its
 * caller and renders ConversationWrapper inside a Box.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import no.ixvora.chatsdk.chat.presentation.chat.components.ConversationWrapper

/**
 * A top-level val, so the lambda is created once; the bottom, start and end insets in innerPadding
 * are ignored.
 */
internal val conversationScreenContent: @Composable (PaddingValues) -> Unit =
    { innerPadding: PaddingValues ->
        // only the top padding is applied, on the box around the conversation
        Box(modifier = Modifier.padding(top = innerPadding.calculateTopPadding())) {
            ConversationWrapper()
        }
    }
