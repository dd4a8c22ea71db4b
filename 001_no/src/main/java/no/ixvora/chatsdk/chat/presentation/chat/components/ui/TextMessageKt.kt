/*
 * Renders one chat message bubble in Jetpack Compose: file messages as an attachment icon plus a
 * caption, text messages as either HTML in an Android TextView or plain Compose text. For HTML,
 * the message is first passed through `insertSuperscriptsIntoHtml`, which uses
 * `mapPlainTextOffsetToHtmlOffset` to turn each reference's plain-text offset into an HTML
 * position and insert a numbered `<sup>` marker there. Inside the view's update step, the HTML is
 * then rewritten by `preprocessParagraphTags` and `preprocessOrderedLists`, in that order, before
 * `HtmlCompat` parses it. Taps on links inside the parsed text go to `LinkHandler`, and a "Source"
 * section follows whenever references exist.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui

import android.os.Build
import android.text.Spannable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Text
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
 * Tag passed to every Logger call in this file.
 */
private const val TAG = "TextMessage"

/**
 * Entry point for a message bubble; `isFile` chooses the attachment row, and every other message
 * is delegated to `TextMessageContent` with its format and references.
 */
@Composable
fun TextMessage(
    text: String,
    messageFormat: MessageFormatType,
    isMine: Boolean = false,
    isFile: Boolean = false,
    messageReferences: List<ChatMessageReferenceModel>? = null
) {
    // Bubble width is capped at 75% of the screen width, so a 400dp-wide screen gives a 300dp
    // maximum.
    val maxWidth = (LocalConfiguration.current.screenWidthDp * 0.75f).dp

    val modifier = Modifier
        .padding(8.dp)
        .widthIn(max = maxWidth)
        .wrapContentHeight(align = Alignment.CenterVertically)
        .semantics {
            // Tag and description differ by sender, so UI tests and accessibility services can
            // tell user bubbles from bot bubbles.
            testTag = "text_message_${if (isMine) "user" else "bot"}"
            contentDescription = if (isMine) "User message text" else "Bot message text"
        }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    )
    {
        if (isFile) {
            val bgColor =
                if (isMine) ColorKindly.getKindlyColor(ItemColor.ColorUserMessageBackground)
                else ColorKindly.getKindlyColor(ItemColor.ColorBotMessageBackground)
            // Each branch evaluates to its last expression, so the color comes from
            // readableTextColor against bgColor, with white and black passed as the candidates.
            val textColor =
                if (isMine) {
                    ColorKindly.getKindlyColor(ItemColor.ColorUserMessageTextColor)
                    ColorUtils.readableTextColor(bgColor, Color.White, Color.Black)
                } else {
                    ColorKindly.getKindlyColor(ItemColor.ColorBotMessageTextColor)
                    ColorUtils.readableTextColor(bgColor, Color.White, Color.Black)
                }
            // The icon and the caption share textColor, so both stay readable on the same
            // background.
            Icon(
                painter = painterResource(R.drawable.kindly_ic_attachment),
                contentDescription = "File attachment icon",
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .padding(horizontal = Dimens.padding_2),
                tint = textColor
            )
            Text(
                text = text,
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .padding(end = Dimens.padding_2),
                color = textColor,
                fontSize = 14.sp
            )
        } else
            TextMessageContent(text,messageFormat, isMine,messageReferences = messageReferences)
    }
}


/**
 * Draws the message body. HTML goes through superscript insertion, tag rewriting and HtmlCompat
 * parsing into a TextView; any other format is shown as plain Compose text. A sources list follows
 * whenever references are present.
 */
@Composable
fun TextMessageContent(msg: String, messageFormat: MessageFormatType, isMine: Boolean, messageReferences: List<ChatMessageReferenceModel>? = null) {

    // The same 75% cap is applied again because this composable can also be called directly, not
    // only through TextMessage.
    val maxWidth = (LocalConfiguration.current.screenWidthDp * 0.75f).dp

    // Insert superscript reference markers directly into the HTML
    val finalHtml = remember(msg, messageReferences) {
        // remember recomputes the marker insertion only when msg or messageReferences change, not
        // on every recomposition.
        insertSuperscriptsIntoHtml(msg, messageReferences)
    }

    val bgColor =
        if (isMine) ColorKindly.getKindlyColor(ItemColor.ColorUserMessageBackground)
        else ColorKindly.getKindlyColor(ItemColor.ColorBotMessageBackground)

    val textColor =
        if (isMine) {
            ColorKindly.getKindlyColor(ItemColor.ColorUserMessageTextColor)
            ColorUtils.readableTextColor(bgColor, Color.White, Color.Black)
        } else {
            ColorKindly.getKindlyColor(ItemColor.ColorBotMessageTextColor)
            ColorUtils.readableTextColor(bgColor, Color.White, Color.Black)
        }


    val modifier = Modifier
        .widthIn(max = maxWidth)
        .wrapContentHeight()
        .padding(8.dp)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
    )
    {
        Logger.log(LogLevelEnum.VERBOSE, TAG, "messageFormat = $messageFormat")
        Logger.log(LogLevelEnum.VERBOSE, TAG, "msg content = ${msg.take(100)}...")

        // Let Android's HTML parser handle superscript rendering
        if (messageFormat == MessageFormatType.HTML) {
            val spanningModifier = Modifier
                .wrapContentWidth()
                .wrapContentHeight()
                .widthIn(max = maxWidth)
            
            // The factory runs once per view instance, while the update lambda runs again on each
            // recomposition and rebuilds the text from finalHtml.
            AndroidView(
                factory = { context ->
                    TextView(context).apply {
                        // Custom movement method that routes taps on URL spans to LinkHandler
                        // instead of the default link click handling.
                        movementMethod = object : LinkMovementMethod() {
                            override fun onTouchEvent(
                                widget: TextView,
                                buffer: Spannable,
                                event: MotionEvent
                            ): Boolean {
                                // Only the finger-up event opens a link; down and move events fall
                                // through to the default handling.
                                if (event.action == MotionEvent.ACTION_UP) {
                                    val x = event.x.toInt()
                                    val y = event.y.toInt()

                                    // Converts view coordinates into text-layout coordinates by
                                    // removing the padding and adding the current scroll.
                                    val offsetX = x - widget.totalPaddingLeft + widget.scrollX
                                    val offsetY = y - widget.totalPaddingTop + widget.scrollY

                                    val layout = widget.layout
                                    val line = layout.getLineForVertical(offsetY)
                                    // The line index and horizontal position resolve to a
                                    // character offset in the text buffer.
                                    val off = layout.getOffsetForHorizontal(line, offsetX.toFloat())

                                    // A zero-width range at that offset returns every URLSpan
                                    // covering the tapped character; the first one is opened and
                                    // the event is consumed.
                                    val links = (buffer as Spanned).getSpans(off, off, URLSpan::class.java)
                                    if (links.isNotEmpty()) {
                                        val url = links[0].url
                                        LinkHandler.openLink(context, url)
                                        return true
                                    }
                                }
                                return super.onTouchEvent(widget, buffer, event)
                            }
                        }
                        // Wrap-content sizing lets spanningModifier's width cap decide the view's
                        // width.
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    }
                },
                modifier = spanningModifier,
                update = { textView ->
                    Logger.log(LogLevelEnum.VERBOSE, TAG, "processing HTML message")
                    Logger.log(LogLevelEnum.VERBOSE, TAG, "android API level = ${Build.VERSION.SDK_INT}")
                    Logger.log(LogLevelEnum.VERBOSE, TAG, "HTML contains <ol>? ${finalHtml.contains("<ol>")}")
                    Logger.log(LogLevelEnum.VERBOSE, TAG, "HTML content: ${finalHtml.take(200)}...")
                    Logger.log(LogLevelEnum.VERBOSE, TAG, "original HTML: $finalHtml")
                    
                    // Preprocess for consistent paragraph handling
                    val preprocessedForParagraphs = preprocessParagraphTags(finalHtml)
                    Logger.log(LogLevelEnum.VERBOSE, TAG, "after paragraph preprocessing: $preprocessedForParagraphs")
                    
                    // Preprocess ordered lists for consistent rendering

                    val enhancedHtml = preprocessOrderedLists(preprocessedForParagraphs)

                    
                    Logger.log(LogLevelEnum.VERBOSE, TAG, "final processed HTML: $enhancedHtml")
                    val htmlFlags = HtmlCompat.FROM_HTML_MODE_COMPACT or 
                                   HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH or
                                   HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_LIST or
                                   HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM or
                                   HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING or
                                   HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE or
                                   HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_DIV
                    textView.text = HtmlCompat.fromHtml(enhancedHtml, htmlFlags)
                    textView.setTextColor(textColor.toArgb())
                    textView.textSize = 14f
                }
            )

        } else {
            // Fallback to plain text if format is not HTML
            val plainText = msg.htmlToPlainText()
            // This path renders msg itself, so superscript markers from finalHtml appear only in
            // the HTML path.
            Text(
                text = plainText,
                color = textColor,
                fontSize = 14.sp,
                letterSpacing = 0.2.sp,
                lineHeight = 20.sp,
                )
        }
        // The references block is appended under the body in both the HTML and the plain-text
        // paths.
        if(!messageReferences.isNullOrEmpty()) {
            Divider(Modifier.padding(vertical = 8.dp))
            Text(
                text = "Source",
                color = textColor,
                fontSize = 14.sp,
                letterSpacing = 0.2.sp,
                lineHeight = 20.sp,
                fontWeight = FontWeight.Bold
            )
            SourcesTagView(messageReferences)
        }
    }
}

/**
 * Walks the HTML and counts visible characters until plainOffset is reached, returning the HTML
 * index at that point. For example, "<b>Hi</b> there" with offset 2 returns 5, just before "</b>".
 * It returns null if the HTML ends first, and offset 0 returns 0.
 */
fun mapPlainTextOffsetToHtmlOffset(plainOffset: Int, htmlText: String): Int? {
    var plainIndex = 0
    var htmlIndex = 0
    var insideTag = false

    val chars = htmlText.toCharArray()
    // Stops as soon as the count is reached, so the returned index lands before any tag that
    // follows the counted text.
    while (htmlIndex < chars.size && plainIndex < plainOffset) {
        val c = chars[htmlIndex]
        when {
            // Characters from '<' through '>' are counted as tag text and add nothing to
            // plainIndex.
            c == '<' -> insideTag = true
            c == '>' -> insideTag = false
            !insideTag -> {
                if (c == '&') {
                    val entity = Regex("&#?[A-Za-z0-9]+;").find(htmlText, htmlIndex)
                    // An entity counts as one visible character: in "a&amp;b", the index jumps to
                    // the ';' and offset 2 maps to 6, pointing at 'b'.
                    if (entity != null && entity.range.first == htmlIndex) htmlIndex = entity.range.last
                }
                plainIndex++
            }
        }
        htmlIndex++
    }

    // Success is reported only when the full offset was counted.
    return if (plainIndex == plainOffset) htmlIndex else null
}

/**
 * Inserts "<sup>N</sup>" markers at each reference's offset. Markers are numbered in offset order,
 * not input order, and a reference whose position cannot be mapped gets its marker appended at the
 * end.
 */
fun insertSuperscriptsIntoHtml(originalHtml: String, references: List<ChatMessageReferenceModel>?): String {
    if (references.isNullOrEmpty()) return originalHtml

    // Ascending order is required because offsetShift assumes every earlier insertion lies before
    // the current position; stable sorting keeps equal offsets in input order, with the later
    // marker placed after the earlier one.
    val sortedRefs = references.sortedBy { it.offset }
    var result = originalHtml
    var offsetShift = 0

    val plainText = originalHtml.htmlToPlainText()

    sortedRefs.forEachIndexed { index, ref ->
        val adjustedOffset = if (ref.offset in plainText.indices && plainText[ref.offset] == '.') {
            ref.offset + 1
        } else {
            ref.offset
        }

        // Map against the unmodified HTML; offsetShift accounts for the tags inserted so far
        val adjustedHtmlOffset = mapPlainTextOffsetToHtmlOffset(adjustedOffset, originalHtml)
        val superscriptTag = "<sup>${index + 1}</sup>"

        // offsetShift grows by each tag's length, for example 12 characters for "<sup>1</sup>", to
        // translate original positions into positions within result.
        if (adjustedHtmlOffset != null && adjustedHtmlOffset + offsetShift <= result.length) {
            val insertAt = adjustedHtmlOffset + offsetShift
            result = result.substring(0, insertAt) + superscriptTag + result.substring(insertAt)
            offsetShift += superscriptTag.length
        } else {
            result += superscriptTag
        }
    }

    return result
}

/**
 * Turns paragraphs into line breaks: opening p tags are dropped and closing ones become `<br>`, so
 * "<p>A</p><p>B</p>" becomes "A<br>B<br>".
 */
private fun preprocessParagraphTags(html: String): String {
    // Convert <p> tags to <br> tags and let that handle paragraph breaks
    
    return html
        // Remove plain opening <p> tags
        .replace("<p>", "", ignoreCase = true)
        // Convert plain closing </p> tags to <br> for paragraph separation
        .replace("</p>", "<br>", ignoreCase = true)
        // Remove opening <p> tags with attributes
        .replace(Regex("<p\\b[^>]*>", RegexOption.IGNORE_CASE), "")
        // Handle self-closing or malformed closing tags
        .replace(Regex("</p\\b[^>]*>", RegexOption.IGNORE_CASE), "<br>")
}

/**
 * Replaces each ordered list with numbered lines: "<ol><li>A</li><li>B</li></ol>" becomes "<br/>1.
 * A<br/>2. B<br/>".
 */
private fun preprocessOrderedLists(html: String): String {
    // Convert <ol><li> structures to line breaks with "1." and "2." text
    val olRegex = Regex("""<ol[^>]*>(.*?)</ol>""", RegexOption.DOT_MATCHES_ALL)
    // The lazy `.*?` stops each item at its first closing `</li>`.
    val liPattern = Regex("""<li[^>]*>(.*?)</li>""", RegexOption.DOT_MATCHES_ALL)
    
    // The counter is declared inside the lambda, so numbering restarts at 1 for each list.
    return olRegex.replace(html) { matchResult ->
        val olContent = matchResult.groupValues[1]
        var counter = 1
        
        // Find all <li> items and convert them
        var processedContent = olContent
        liPattern.findAll(olContent).forEach { liMatch ->
            val liContent = liMatch.groupValues[1]
            val replacement = "<br/>${counter}. $liContent"
            // replaceFirst works on the partly rewritten content, so two identical items are still
            // numbered 1 and 2 in order.
            processedContent = processedContent.replaceFirst(liMatch.value, replacement, ignoreCase = true)
            counter++
        }
        
        // The ol wrapper itself is dropped; a trailing break separates the last item from the text
        // that follows.
        processedContent + "<br/>"
    }
}
