/*
 * Shows a centred caption for a chat message, as either a date or a time of day. The raw timestamp
 * string is formatted with the given language code, and the result is used both as the visible
 * text and as its accessibility description.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import no.ixvora.chatsdk.chat.common.time.convertToDate
import no.ixvora.chatsdk.chat.common.time.convertToTime
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor

@Composable
fun TimeText(timeMessage: String?, isInitialDate: Boolean, langCode: String) {
    // isInitialDate picks date formatting over time formatting. A null timestamp, or a conversion
    // that returns null, shows an empty string instead.
    val displayText = if(timeMessage != null){
        (if(isInitialDate) convertToDate(timeMessage, langCode)
        else convertToTime(timeMessage, langCode)) ?: ""
    }else{
        ""
    }

    Text(
        text = displayText,
        modifier = Modifier.padding(10.dp)
            .fillMaxWidth()
            .semantics {
                // The tag tells date captions apart from time captions for UI tests, and the
                // screen reader reads the same formatted text that is shown on screen.
                testTag = if (!isInitialDate) "text_message_time"
                else "text_message_date"
                contentDescription = displayText
            },
        color = ColorKindly.getKindlyColor(item = ItemColor.ChatLogElements),
        style = MaterialTheme.typography.caption,
        fontSize = 14.sp,
        textAlign = TextAlign.Center
    )
}
