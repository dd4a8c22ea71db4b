/*
 * Composable lambdas stored as top-level values, so the input component reuses the same instances.
 * Two of them draw the attach and send icons from drawables. The third wraps the given content in
 * a full-width column that centers it vertically and aligns it to the start.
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

/**
 *  Composable lambdas shared by InputComponent
 */

internal val attachIconLambda: @Composable () -> Unit = {
    Image(
        painter = painterResource(R.drawable.kindly_ic_attachment),
        contentDescription = "Attach file",
        contentScale = ContentScale.Inside,
    )
}

/**
 * ContentScale.Inside shrinks an icon that is larger than its bounds but never enlarges a smaller
 * one.
 */
internal val sendIconLambda: @Composable () -> Unit = {
    Image(
        painter = painterResource(R.drawable.kindly_ic_send),
        contentDescription = "Send message",
        contentScale = ContentScale.Inside,
    )
}

/**
 * The inner composable is passed in as a parameter, so each caller supplies its own content to the
 * shared column layout.
 */
internal val columnContentLambda: @Composable (content: @Composable () -> Unit) -> Unit =
    { content ->
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
