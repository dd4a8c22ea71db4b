/*
 * Renders the text of one chat message bubble in Compose, along with numbered source references
 * when the message has them. TextMessage lays out the bubble row and chooses between an attachment
 * row and TextMessageContent. TextMessageContent first runs insertSuperscriptsIntoHtml, which uses
 * mapPlainTextOffsetToHtmlOffset to turn each reference's plain-text offset into a position in the
 * HTML. HTML messages then have their paragraphs and ordered lists rewritten before HtmlCompat
 * parses them into a TextView, while other formats are shown as plain Compose Text. When
 * references exist, a divider, a "Source" heading and SourcesTagView follow the body.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui

import android.os.Build
import android.text.style.URLSpan
import android.widget.TextView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.common.LinkHandler
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.domain.MessageFormatType
import no.ixvora.chatsdk.chat.presentation.htmlToPlainText
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ColorUtils
import no.ixvora.chatsdk.chat.presentation.theme.Dimens
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor
import no.ixvora.chatsdk.chat.sdk.data.entity.ChatMessageReferenceModel

/**
 * Log tag used by every Logger call in this file.
 */
private const val TAG = "TextMessage"

/**
 * Outer bubble row. Its width is capped at three quarters of the screen, and it gets a semantics
 * tag that tells user bubbles from bot bubbles. With showAttachment the content string is shown as
 * a label next to an attachment icon, and references are ignored. Otherwise the whole body is
 * handed to TextMessageContent.
 */
@Composable
fun TextMessage(
    content: String,
    type: MessageFormatType,
    isUser: Boolean = false,
    showAttachment: Boolean = false,
    references: List<ChatMessageReferenceModel>? = null,
) {

    val screenPercent = 0.75f
    // With a 400dp wide screen, the row can grow to at most 300dp.
    val maxWidth = LocalConfiguration.current.screenWidthDp.dp * screenPercent
    val senderRole = if (isUser) "user" else "bot"
    Row(
        modifier = Modifier
            .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 8.dp)
            .widthIn(max = maxWidth)
            .wrapContentHeight(align = Alignment.CenterVertically)
            .semantics {
                // This yields "text_message_user" or "text_message_bot", the tag that UI tests use
                // to find the bubble.
                testTag = "text_message_$senderRole"
                contentDescription = if (isUser) "User message text" else "Bot message text"
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The icon and the label share one color: whatever ColorUtils.readableTextColor returns
        // for the bubble background, with white and black as the choices.
        if (showAttachment) {
            val backgroundColor =
                if (isUser) {
                    val bg = ColorKindly.getKindlyColor(ItemColor.ColorUserMessageBackground)
                    val fg = ColorKindly.getKindlyColor(ItemColor.ColorUserMessageTextColor)
                    ColorUtils.readableTextColor(bg, Color.White, Color.Black)
                } else {
                    val bg = ColorKindly.getKindlyColor(ItemColor.ColorBotMessageBackground)
                    val fg = ColorKindly.getKindlyColor(ItemColor.ColorBotMessageTextColor)
                    ColorUtils.readableTextColor(bg, Color.White, Color.Black)
                }
            Icon(
                painter = painterResource(id = R.drawable.kindly_ic_attachment),
                contentDescription = "File attachment icon",
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .padding(horizontal = Dimens.padding_2),
                tint = backgroundColor,
            )
            Text(
                text = content,
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .padding(end = Dimens.padding_2),
                color = backgroundColor,
                fontSize = 14.sp,
            )

        } else {
            TextMessageContent(content, type, isUser, references)
        }
    }
}

/**
 * Draws the message body inside a Column. HTML goes to a TextView because Compose Text does not
 * render HtmlCompat spans or clickable URLSpans. Any other format is flattened to plain text. The
 * references footer is drawn only when the list is non-empty.
 */
@Composable
fun TextMessageContent(
    content: String,
    type: MessageFormatType,
    isUser: Boolean,
    references: List<ChatMessageReferenceModel>? = null,
) {
    val maxWidth = LocalConfiguration.current.screenWidthDp.dp * 0.75f

    // Compute once, reuse on re-renders

    val processedHtml = remember(content, references) {
        // The cache key includes references, so a changed reference list rebuilds the superscripts
        // even when the text is unchanged.
        insertSuperscriptsIntoHtml(content, references)
    }

    // Theme-dependent values
    val backgroundColor = if (isUser) {
        ColorKindly.getKindlyColor(ItemColor.ColorUserMessageBackground)
    } else {
        ColorKindly.getKindlyColor(ItemColor.ColorBotMessageBackground)
    }
    // The text color depends only on the background chosen above, so user and bot bubbles each get
    // a color picked for their own background.
    val textColor = if (isUser) {
        val fg = ColorKindly.getKindlyColor(ItemColor.ColorUserMessageTextColor)
        ColorUtils.readableTextColor(backgroundColor, Color.White, Color.Black)
    } else {
        val fg = ColorKindly.getKindlyColor(ItemColor.ColorBotMessageTextColor)
        ColorUtils.readableTextColor(backgroundColor, Color.White, Color.Black)
    }
    val messageModifier = Modifier
        .widthIn(
            max = maxWidth,
        )
        .wrapContentHeight()
        .padding(8.dp)
    val horizontalVerticalPadding = 8.dp
    Column(
        modifier = messageModifier,
        verticalArrangement = Arrangement.Top,
    ) {
        // These log calls run on every recomposition of the Column, not only the first.
        Logger.log(LogLevelEnum.VERBOSE, TAG, "messageFormat = " + type)
        Logger.log(LogLevelEnum.VERBOSE, TAG, "msg content = " + content.take(100) + "...")

        if (type == MessageFormatType.HTML) {
            AndroidView(
                factory = { context ->
                    TextView(context).apply {
                        // Replaces LinkMovementMethod's link handling on finger lift so that links
                        // open through LinkHandler. Every other touch event is handled by the
                        // default behavior.
                        movementMethod = object : android.text.method.LinkMovementMethod() {
                            override fun onTouchEvent(
                                widget: TextView,
                                buffer: android.text.Spannable,
                                event: android.view.MotionEvent,
                            ): Boolean {
                                if (event.action == android.view.MotionEvent.ACTION_UP) {
                                    var x = event.x.toInt()
                                    var y = event.y.toInt()

                                    // Touch coordinates are relative to the view. Subtracting the
                                    // padding and adding the scroll turns them into coordinates in
                                    // the text layout, which is what getLineForVertical and
                                    // getOffsetForHorizontal expect.
                                    x -= widget.totalPaddingLeft
                                    y -= widget.totalPaddingTop

                                    x += widget.scrollX
                                    y += widget.scrollY

                                    val layout = widget.layout
                                    val line = layout.getLineForVertical(y)
                                    val off = layout.getOffsetForHorizontal(line, x.toFloat())

                                    // The query covers the single character offset under the
                                    // finger. If spans overlap there, only the first one is
                                    // opened.
                                    val links = buffer.getSpans(off, off, URLSpan::class.java)

                                    if (links.isNotEmpty()) {
                                        val url = links[0].url
                                        LinkHandler.openLink(context, url)
                                        return true
                                    }
                                }
                                // When the lift is not over a link, or for any other action, the
                                // default movement method handles the event.
                                return super.onTouchEvent(widget, buffer, event)
                            }
                        }
                        layoutParams = android.view.ViewGroup.LayoutParams(
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    }
                },
                modifier = Modifier
                    .wrapContentWidth()
                    .wrapContentHeight()
                    .widthIn(max = maxWidth),
                update = { textView ->
                    Logger.log(LogLevelEnum.VERBOSE, TAG, "processing HTML message")
                    Logger.log(LogLevelEnum.VERBOSE, TAG, "android API level = ${Build.VERSION.SDK_INT}")
                    Logger.log(LogLevelEnum.VERBOSE, TAG, "HTML contains <ol>? ${processedHtml.contains("<ol>")}")
                    Logger.log(LogLevelEnum.VERBOSE, TAG, "HTML content: ${processedHtml.take(200)}...")
                    Logger.log(LogLevelEnum.VERBOSE, TAG, "original HTML: $processedHtml")
                    val processedContent = preprocessParagraphTags(processedHtml)
                    Logger.log(LogLevelEnum.VERBOSE, TAG, "after paragraph preprocessing: $processedContent")
                    val processedWithOl = preprocessOrderedLists(processedContent)
                    Logger.log(LogLevelEnum.VERBOSE, TAG, "final processed HTML: $processedWithOl")
                    val spanned =
                        HtmlCompat.fromHtml(processedWithOl, HtmlCompat.FROM_HTML_MODE_COMPACT)
                    textView.text = spanned
                    textView.setTextColor(textColor.toArgb())
                    textView.textSize = 14f
                },
            )
        } else {
            // Non-HTML formats still pass through htmlToPlainText, so any stray markup in the
            // content is not shown as literal tags.
            val cleanText = content.htmlToPlainText()
            Text(
                text = cleanText,
                color = textColor,
                fontSize = 14.sp,
                letterSpacing = 0.2.sp,
                lineHeight = 20.sp,
            )
        }

        // A null list and an empty list both skip the footer.
        if (!references.isNullOrEmpty()) {
            HorizontalDivider(
                modifier = Modifier.padding(vertical = horizontalVerticalPadding),
            )
            Text(
                text = "Source",
                color = textColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.2.sp,
                lineHeight = 20.sp,
            )

            SourcesTagView(references)
        }
    }
}

/**
 * Inserts a numbered <sup> tag at each reference's position. Offsets are counted in the plain
 * text, so each one is mapped back into the HTML before the tag is inserted. When there are no
 * references, the input is returned unchanged.
 */
fun insertSuperscriptsIntoHtml(
    originalHtml: String,
    references: List<ChatMessageReferenceModel>?,
): String {
    if (references.isNullOrEmpty()) return originalHtml

    var result = originalHtml
    var offsetCorrection = 0
    val plainText = originalHtml.htmlToPlainText()

    // Ascending order matters for two reasons. The superscripts are numbered in text order, and
    // every later insertion point lies after the earlier ones, so a running shift is enough to
    // correct it.
    val sortedReferences = references.sortedBy { it.offset }

    var superscriptIndex = 0

    sortedReferences.forEach { reference ->
        superscriptIndex++

        // Adjust offset if it points to a period character
        val correctedOffset = if (
            reference.offset in 0 until plainText.length &&
            plainText[reference.offset] == '.'
        ) {
            // For plain text "Done." and offset 4, the character is '.', so the marker lands at 5,
            // after the period.
            reference.offset + 1
        } else {
            reference.offset
        }

        val insertOffset = mapPlainTextOffsetToHtmlOffset(correctedOffset, originalHtml)
        val superscriptTag = "<sup>$superscriptIndex</sup>"

        if (insertOffset != null) {
            // Each earlier insertion moved the rest of the result to the right. After one
            // "<sup>1</sup>" (12 characters), a mapped offset of 30 becomes 42. Two references
            // with the same offset give "1" then "2", side by side.
            val adjustedOffset = insertOffset + offsetCorrection

            if (adjustedOffset <= result.length) {
                result = result.substring(0, adjustedOffset) +
                    superscriptTag +
                    result.substring(adjustedOffset)
                offsetCorrection += superscriptTag.length
            } else {
                // Offsets that cannot be placed inside the HTML still get their marker, appended
                // at the end, so the numbering stays in step with the reference list.
                result += superscriptTag
            }
        } else {
            result += superscriptTag
        }
    }

    return result
}

// Helper to convert plain text offset to HTML offset
fun mapPlainTextOffsetToHtmlOffset(plainOffset: Int, htmlText: String): Int? {
    // Walks the HTML and counts only the characters outside tags until plainOffset visible
    // characters have been seen. It then returns the index just after the last counted character.
    // For "<b>Hi</b> yo" and offset 2, it counts H and i and returns 5, the position just before
    // "</b>". Offset 0 returns 0.
    var currentCount = 0
    var htmlIndex = 0
    var inTag = false
    val chars = htmlText.toCharArray()

    while (htmlIndex < chars.size && currentCount < plainOffset) {
        val char = chars[htmlIndex]
        if (char == '<') {
            inTag = true
        } else if (char == '>') {
            inTag = false
            // The closing '>' is skipped without counting, so the text right after a tag is
            // counted from its first character.
            htmlIndex++
            continue
        }
        if (!inTag) {
            if (char == '&') {
                // An entity such as "&amp;" counts as one visible character: the index jumps to
                // its ';', and the increment below then moves past it.
                val entity = Regex("&#?[A-Za-z0-9]+;").find(htmlText, htmlIndex)
                if (entity != null && entity.range.first == htmlIndex) htmlIndex = entity.range.last
            }
            currentCount++
        }
        htmlIndex++
    }
    // If the HTML ends before enough visible characters are seen, the result is null and the
    // caller appends the marker at the end.
    return if (currentCount == plainOffset) htmlIndex else null
}

/**
 * Preprocess HTML to replace <p> tags with <br> tags.
 */
private fun preprocessParagraphTags(html: String): String {
    // For example, "<p>A</p><p class=x>B</p>" becomes "A<br>B<br>". The plain-tag replacements run
    // first, and the regexes then catch the tags that carry attributes.
    var result = html

    // Replace opening <p> tags with nothing (content starts immediately)
    result = result.replace("<p>", "", ignoreCase = true)

    // Replace closing </p> tags with <br>
    result = result.replace("</p>", "<br>", ignoreCase = true)

    // Handle <p> tags with attributes
    result = result.replace(Regex("<p\\b[^>]*>", RegexOption.IGNORE_CASE), "")
    result = result.replace(Regex("</p\\b[^>]*>", RegexOption.IGNORE_CASE), "<br>")

    return result
}

/**
 * Preprocess ordered lists to convert them to plain text with numbers.
 */
private fun preprocessOrderedLists(html: String): String {
    var result = html

    // Find all <ol> tags and their content
    val olRegex = Regex("<ol[^>]*>(.*?)</ol>", RegexOption.DOT_MATCHES_ALL)
    // Both patterns are non-greedy with DOT_MATCHES_ALL, so each item stops at its own closing tag
    // even across line breaks.
    val liRegex = Regex("<li[^>]*>(.*?)</li>", RegexOption.DOT_MATCHES_ALL)

    // The <ol> tags themselves are dropped: only the rewritten inner content replaces the whole
    // match.
    result = olRegex.replace(result) { match ->
        val olContent = match.groupValues[1]
        var itemIndex = 1

        // Replace each <li> with a numbered item
        var processedContent = olContent
        liRegex.findAll(olContent).forEach { liMatch ->
            val liContent = liMatch.groupValues[1]
            // "<ol><li>A</li><li>B</li></ol>" becomes "<br/>1. A<br/>2. B<br/>". Numbering
            // restarts at 1 for each list.
            val numberedItem = "<br/>$itemIndex. $liContent"
            // Earlier items have already been rewritten, so the first remaining occurrence of this
            // item's text is the one being replaced.
            processedContent = processedContent.replaceFirst(liMatch.value, numberedItem, ignoreCase = true)
            itemIndex++
        }

        // Append <br/> after the list content
        "$processedContent<br/>"
    }

    return result
}
