/*
 * Renders a full-width box, 150 dp tall, that centers the title from FeedbackExitViewInputData as
 * h6 text. The text color is chosen against the theme's background color, and both the box and the
 * text carry test tags and accessibility descriptions.
 */
package no.ixvora.chatsdk.chat.presentation.feedback.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ColorUtils
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor

@Composable
fun FeedbackExitView(data: FeedbackExitViewInputData) {
    Box(
        modifier = Modifier.fillMaxWidth().height(150.dp)
            .semantics(mergeDescendants = false) {
                // With mergeDescendants false, the box and the inner Text keep separate semantics
                // nodes, so tests can find each by its own tag.
                testTag = "view_feedback_exit"
                contentDescription = "Feedback submitted confirmation"
            }
        ,
        contentAlignment = Alignment.Center
    ) {
        val kindlyColor = ColorKindly.getKindlyColor(ItemColor.ColorBackground)
        // White and black are passed as the two candidates, and ColorUtils picks whichever suits
        // the background color read just above.
        val textColor = ColorUtils.readableTextColor(kindlyColor, Color.White, Color.Black)
        Text(
            text = data.title,
            color = textColor,
            modifier = Modifier.padding(16.dp)
                .semantics(mergeDescendants = false) {
                    testTag = "text_feedback_exit_message"
                    contentDescription = "Feedback confirmation message"
                }
            ,
            style = MaterialTheme.typography.h6
        )
    }
}
