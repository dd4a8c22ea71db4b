/*
 * Draws the inside of a chat button. Buttons of type "link" get a small black link icon, and every
 * button shows its label in black 14sp text.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.domain.entites.ButtonChat

@Composable
fun RowScope.ButtonChatContent(buttonChat: ButtonChat) {
    // Only the exact string "link" shows the icon. The icon has no content description, so screen
    // readers get only the label.
    if (buttonChat.buttonType == "link") {
        Icon(
            painter = painterResource(R.drawable.kindly_ic_link),
            contentDescription = null,
            modifier = Modifier
                .size(16.dp)
                .padding(end = 4.dp),
            tint = Color.Black
        )
    }

    // Labels longer than two lines are cut off with an ellipsis. As a RowScope extension, this
    // must be called inside a Row, which places the icon and text side by side.
    Text(
        text = buttonChat.label,
        color = Color.Black,
        fontSize = 14.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2
    )
}
