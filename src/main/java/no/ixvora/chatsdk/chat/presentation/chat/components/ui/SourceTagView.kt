/*
 * Renders tappable source tags under a chat message. SourcesTagView passes each reference and its
 * list position to SourceTag. Each tag shows that position plus one as a superscript number, then
 * "Read more" and an arrow, and opens the reference's url when clicked. Test tags and content
 * descriptions use the same 1-based number, so tests and screen readers can address each tag.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import no.ixvora.chatsdk.chat.common.LinkHandler
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor
import no.ixvora.chatsdk.chat.sdk.data.entity.ChatMessageReferenceModel

@Composable
fun SourcesTagView(
    sources: List<ChatMessageReferenceModel>,
    modifier: Modifier = Modifier
) {
    // The top padding of 8dp separates the tags from the message above. With mergeDescendants set
    // to false, the container does not fold the tags' semantics into its own node.
    FlowLayout(
        modifier = modifier
            .padding(top = 8.dp)
            .semantics(mergeDescendants = false) {
                testTag = "sources_container"
                contentDescription = "Message sources"
            }
    ) {
        // The position from forEachIndexed drives every label. The first reference becomes tag 1,
        // and the end and bottom padding leave 8dp between neighbouring tags.
        sources.forEachIndexed { index, source ->
            SourceTag(
                index = index,
                reference = source,
                modifier = Modifier.padding(end = 8.dp, bottom = 8.dp)
            )
        }
    }
}

@Composable
fun SourceTag(
    index: Int,
    reference: ChatMessageReferenceModel,
    modifier: Modifier = Modifier
) {
    // The context is read during composition because the clickable lambda runs later, outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    val shape = RoundedCornerShape(12.dp)

    // Both labels are 1-based. Index 0 gives "source_tag_1" and "Source 1, opens external link".
    val sourceTag = "source_tag_${index + 1}"
    val sourceDescription = "Source ${index + 1}, opens external link"

    // Semantics block is rebuilt only when the index changes
    val semanticsModifier = remember(index) {
        // The lambda's type is stated explicitly so it can be passed as the properties argument of
        // semantics. Both values it captures depend only on index, which matches the remember key.
        val properties: SemanticsPropertyReceiver.() -> Unit = {
            testTag = sourceTag
            contentDescription = sourceDescription
        }
        properties
    }

    // The background is transparent and the elevation is zero. The border and all three texts
    // share the bot-message text colour, so the tag is drawn as an outline.
    Surface(
        modifier = modifier
            .clickable {
                LinkHandler.openLink(context, reference.url)
            }
            .semantics(mergeDescendants = false, properties = semanticsModifier),
        shape = shape,
        color = Color.Transparent,
        border = BorderStroke(1.dp, ColorKindly.getKindlyColor(ItemColor.ColorBotMessageTextColor)),
        elevation = 0.dp
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The number is drawn at 10sp as a superscript, smaller than the 14sp body text. For
            // example, index 2 shows a raised "3".
            Text(
                buildAnnotatedString {
                    withStyle(
                        SpanStyle(
                            fontSize = 10.sp,
                            baselineShift = BaselineShift.Superscript,
                        )
                    ) {
                        append("${index + 1}")
                    }
                },
                color = ColorKindly.getKindlyColor(ItemColor.ColorBotMessageTextColor),
                fontSize = 14.sp
            )
            // The leading space keeps the text apart from the number.
            Text(
                " Read more",
                color = ColorKindly.getKindlyColor(ItemColor.ColorBotMessageTextColor),
                fontSize = 14.sp
            )
            // The arrow is raised as a superscript at full 14sp, matching the "opens external
            // link" description.
            Text(
                buildAnnotatedString {
                    withStyle(
                        SpanStyle(
                            fontSize = 14.sp,
                            baselineShift = BaselineShift.Superscript,
                        )
                    ) {
                        append(" \u2197")
                    }
                },
                color = ColorKindly.getKindlyColor(ItemColor.ColorBotMessageTextColor),
                fontSize = 14.sp
            )
        }
    }
}
