/*
 * Small composables for the message input area: two fixed images for attaching a file and sending
 * a message, and a full-width column that stacks any given content.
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

@Composable
internal fun AttachFileIcon() {
    // Inside scaling shrinks the drawable to fit its bounds but never enlarges it beyond its own
    // size.
    Image(
        painter = painterResource(R.drawable.kindly_ic_attachment),
        contentDescription = "Attach file",
        contentScale = ContentScale.Inside,
    )
}

@Composable
internal fun SendMessageIcon() {
    Image(
        painter = painterResource(R.drawable.kindly_ic_send),
        contentDescription = "Send message",
        contentScale = ContentScale.Inside,
    )
}

@Composable
internal fun CenteredColumn(content: @Composable () -> Unit) {
    // Children line up at the start edge; vertical centering only shows when the parent gives the
    // column more height than its content needs.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) { content() }
}
