/*
 * Renders a compliance prompt as a centered column: an optional shield icon, a bold access-request
 * line, an HTML description, and an optional accept button that calls onAccept. Text comes from
 * languageSettings when present and from built-in English strings otherwise; currentLanguageCode
 * is not read here. The description is shown in a platform TextView so HTML links become clickable
 * spans. Each link tap is routed to LinkHandler. Ordered lists are rewritten into numbered lines
 * before parsing.
 */
package no.ixvora.chatsdk.chat.presentation.compliancebanner

import android.text.method.LinkMovementMethod
import android.widget.TextView

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat

import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.common.LinkHandler
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ColorUtils
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.ComplianceSettingsForLanguageSDK

@Composable
fun ComplianceContentView(
    languageSettings: ComplianceSettingsForLanguageSDK?,
    currentLanguageCode: String,
    textColor: Color,
    showIcon: Boolean = true,
    showButton: Boolean = true,
    useSafeAreaBottom: Boolean = false,
    buttonTextOverride: String? = null,
    onAccept: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Each text falls back to a fixed English string when languageSettings is null or the field
    // itself is null.
    val termsText = languageSettings?.accessRequestText ?: "You can not access the chat until you accept."
    val descriptionText = languageSettings?.descriptionTextHtml
        ?: "We take your privacy seriously, read more about our terms and conditions."
    // Precedence is buttonTextOverride, then the settings value, then the default, so a caller can
    // relabel the button without changing the settings.
    val buttonText = buttonTextOverride ?: languageSettings?.buttonText ?: "Accept and start chat"

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon and its 16dp spacer come as a pair, so hiding the icon leaves no gap above the
        // title.
        if (showIcon) {
            Icon(
                painter = painterResource(id = R.drawable.kindly_ic_compliance_shield),
                contentDescription = "Compliance shield",
                modifier = Modifier.size(32.dp),
                tint = Color.Gray
            )
            Spacer(modifier = Modifier.height(16.dp))
        }

        Text(
            text = termsText,
            modifier = Modifier.fillMaxWidth(),
            color = textColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(12.dp))

        // The factory builds the TextView once. The update block runs again on recomposition and
        // re-applies the text, color and size from the latest parameters.
        AndroidView(
            factory = { context ->
                TextView(context).apply {
                    // Taps on links are caught on ACTION_UP and handed to LinkHandler. Any other
                    // event, and any tap that misses a URLSpan, goes to the standard
                    // LinkMovementMethod behavior.
                    movementMethod = object : LinkMovementMethod() {
                        override fun onTouchEvent(
                            widget: TextView,
                            buffer: android.text.Spannable,
                            event: android.view.MotionEvent
                        ): Boolean {
                            if (event.action == android.view.MotionEvent.ACTION_UP) {
                                // Touch coordinates are shifted into layout space by removing
                                // padding and adding scroll, so the hit test matches the drawn
                                // text even when it is padded or scrolled.
                                val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
                                val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
                                val layout = widget.layout
                                val line = layout.getLineForVertical(y)
                                val offset = layout.getOffsetForHorizontal(line, x.toFloat())
                                // A zero-length range at the tapped offset returns the URLSpans
                                // covering that character. If spans overlap, only the first one is
                                // opened.
                                val spans = buffer.getSpans(offset, offset, android.text.style.URLSpan::class.java)
                                if (spans.isNotEmpty()) {
                                    val url = spans[0].url
                                    LinkHandler.openLink(context, url)
                                    // Returning true consumes the tap, so the default link
                                    // handling does not also fire for the same URL.
                                    return true
                                }
                            }
                            return super.onTouchEvent(widget, buffer, event)
                        }
                    }
                    
                    textAlignment = android.view.View.TEXT_ALIGNMENT_TEXT_START
                    maxLines = Int.MAX_VALUE
                    
                    layoutParams = android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            update = { textView ->
                // Parse HTML, turning ordered lists into numbered lines
                try {
                    // Paragraph tags, with or without attributes, are dropped and each closing tag
                    // becomes a line break. For example, "<p>A</p><p>B</p>" becomes "A<br>B<br>"
                    // for the compact parse below.
                    val sanitizedHtml = descriptionText
                        .replace("<p>", "", ignoreCase = true)
                        .replace("</p>", "<br>", ignoreCase = true)
                        .replace("<p\\b[^>]*>".toRegex(RegexOption.IGNORE_CASE), "")
                        .replace("</p\\b[^>]*>".toRegex(RegexOption.IGNORE_CASE), "<br>")

                    // Each ol block is replaced by its own contents, with every li turned into a
                    // numbered line. For example, "<ol><li>a</li><li>b</li></ol>" becomes "<br/>1.
                    // a<br/>2. b<br/>". The counter restarts at 1 for every list.
                    val styledHtml = sanitizedHtml.replace("<ol[^>]*>(.*?)</ol>".toRegex(RegexOption.DOT_MATCHES_ALL)) { matchResult ->
                        val listContent = matchResult.groupValues[1]
                        var counter = 1
                        val items = "<li[^>]*>(.*?)</li>".toRegex(RegexOption.DOT_MATCHES_ALL).findAll(listContent)
                        var body = listContent
                        items.forEach { m ->
                            val item = m.groupValues[1]
                            // replaceFirst targets the earliest remaining copy of the matched item
                            // text. If two items have identical markup, the earlier copy is
                            // already rewritten by the time the later match runs, so numbers still
                            // follow document order.
                            body = body.replaceFirst(m.value, "<br/>${counter}. $item", ignoreCase = true)
                            counter += 1
                        }
                        body + "<br/>"
                    }
                    
                    // Compact mode separates block elements with single line breaks, so the
                    // inserted br tags control most of the spacing.
                    val spanned = HtmlCompat.fromHtml(styledHtml, HtmlCompat.FROM_HTML_MODE_COMPACT)
                    textView.text = spanned
                } catch (e: Exception) {
                    // Fallback: show the raw text
                    textView.text = descriptionText
                }
                
                textView.setTextColor(textColor.toArgb())
                val bodySize = 14f
                textView.textSize = bodySize
            }
        )

        // The 24dp spacer sits inside this branch, so hiding the button also removes the space
        // reserved above it.
        if (showButton) {
            Spacer(modifier = Modifier.height(24.dp))

            Button(
                onClick = onAccept,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .semantics(mergeDescendants = false) {
                        testTag = "button_compliance_accept"
                        contentDescription = "Accept compliance and start chat"
                    }
                    .then(
                        if (useSafeAreaBottom) {
                            Modifier.padding(bottom = 16.dp)
                        } else {
                            Modifier
                        }
                    ),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = ColorKindly.getKindlyColor(
                        ItemColor.ColorButtonBackground
                    )
                )
            ) {
                // The label color is derived from the same ColorButtonBackground value used for
                // the button fill. Changing one of these lookups without the other can make the
                // label hard to read.
                Text(
                    text = buttonText,
                    color = ColorUtils.readableTextColor(
                        ColorKindly.getKindlyColor(
                            ItemColor.ColorButtonBackground
                        )
                    ),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
