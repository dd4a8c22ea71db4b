/*
 * Provides reusable composable slot values for a chat input: attach and send icons drawn from
 * drawable resources with spoken descriptions, and a full-width column wrapper for other content.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import no.ixvora.chatsdk.chat.R

object InputComponentLambdas {

    internal val attachmentIcon: @Composable () -> Unit = @Composable {
        // ContentScale.Inside draws the icon at its own size, scaling it down only when it is
        // larger than the bounds.
        Image(
            painter = painterResource(id = R.drawable.kindly_ic_attachment),
            contentDescription = "Attach file",
            contentScale = ContentScale.Inside
        )
    }

    internal val sendIcon: @Composable () -> Unit = @Composable {
        Image(
            painter = painterResource(id = R.drawable.kindly_ic_send),
            contentDescription = "Send message",
            contentScale = ContentScale.Inside
        )
    }

    // Wraps the given content in a full-width, vertically centered column.
    internal val centeredColumn: @Composable (content: @Composable () -> Unit) -> Unit = @Composable { content ->
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            // Children align to the start edge, and vertical centering only shows when the column
            // is given more height than its content.
            content()
        }
    }
}
