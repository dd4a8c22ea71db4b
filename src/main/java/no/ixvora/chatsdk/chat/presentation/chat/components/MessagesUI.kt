/*
 * Compose building blocks for chat rows: an agent message with avatar and coloured bubble, a
 * centred event notice with an optional icon, and two renderings of a compliance notice. The
 * compliance notices get acceptance and revoke text in one string, split at newlines, and call
 * onRevokeClick when the revoke part is tapped. The newer one renders the message as HTML in a
 * platform TextView and catches taps on a custom link. The legacy one draws each part with a
 * Compose Text. Most elements set a test tag and content description through semantics so UI tests
 * and screen readers can find them.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import coil.compose.AsyncImage
import coil.request.ImageRequest
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ColorUtils
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor

/**
 * Wraps ConstraintAgent in a full-width box with 8dp padding. The caller's testTag goes on the box
 * both through the testTag modifier and in the semantics block.
 */
@Composable
fun MessageAgent(
    img: String,
    msg: String,
    testTag: String = "message_agent"
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp)
            .testTag(testTag)
            .semantics(mergeDescendants = false) {
                // mergeDescendants is false, so the avatar and text inside keep their own
                // semantics nodes and can be found separately by tests.
                this.testTag = testTag
                this.contentDescription = "Agent message"
            }
    ) {
        ConstraintAgent(
            img,
            msg
        )
    }
}

/**
 * Centred one-line notice in the chat; the icon is drawn only when a drawable id is passed.
 */
@Composable
fun EventMessageUI(
    message: String,
    @DrawableRes drawableResource: Int? = null,
    testTag: String = "event_message"
) {
    // The row fills the width, but wrapContentWidth and wrapContentSize(Center) measure the
    // children at their own size and centre them, so short notices sit in the middle of the
    // screen.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentWidth()
            .wrapContentSize(Alignment.Center)
            .testTag(testTag)
            .semantics(mergeDescendants = false) {
                this.testTag = testTag
                this.contentDescription = "Event message: $message"
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        if (drawableResource != null) {
            // Padding comes after size, so it eats into the 35dp box: the drawable gets 35 − 8 =
            // 27dp of width, followed by an 8dp gap before the text.
            Image(
                painter = painterResource(id = drawableResource),
                contentDescription = "Event icon",
                modifier = Modifier
                    .size(35.dp)
                    .padding(end = 8.dp)
            )
        }


        Text(
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .wrapContentWidth()
                .wrapContentHeight(),
            text = message,
            fontSize = 12.sp,
            color = Color.Black,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Shows a compliance notice whose second newline-separated line becomes a tappable revoke link.
 * Taps on that link call onRevokeClick instead of opening a URL.
 */
@Composable
fun ComplianceEventMessageUI(
    message: String,
    onRevokeClick: () -> Unit,
    testTag: String = "compliance_event_message"
) {
    val parts = message.split("\n")
    val hasRevokePart = parts.size > 1

    // Text colour is picked against the bot bubble background, passing white and black to
    // readableTextColor, so this notice follows the same theme contrast as agent messages.
    val collectedBackgroundColor = ColorKindly.getKindlyColor(ItemColor.ColorBotMessageBackground)
    val textColor = ColorUtils.readableTextColor(
        backgroundColor = collectedBackgroundColor,
        Color.White,
        Color.Black
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentWidth()
            .wrapContentSize(Alignment.Center)
            .testTag(testTag),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {

        Image(
            painter = painterResource(id = R.drawable.kindly_ic_compliance_shield),
            contentDescription = null,
            modifier = Modifier
                .size(35.dp)
                .padding(end = 8.dp)
                .align(Alignment.CenterVertically)
        )

        Column(
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .wrapContentWidth()
                .wrapContentHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The factory builds the TextView and its touch handling once, when the view is
            // created. The update block runs on the initial composition and on recompositions that
            // read new values. It strips paragraph tags, turning each closing tag into a line
            // break, wraps the revoke text in a link and parses the result with HtmlCompat in
            // compact mode.
            AndroidView(
                modifier = Modifier
                    .wrapContentWidth()
                    .wrapContentHeight(),
                factory = { context ->
                    TextView(context).apply {
                        // Subclassing LinkMovementMethod keeps normal link handling but intercepts
                        // the custom revoke URL before the default handler would try to open it.
                        movementMethod = object : android.text.method.LinkMovementMethod() {
                            override fun onTouchEvent(widget: TextView, buffer: android.text.Spannable, event: android.view.MotionEvent): Boolean {
                                if (event.action == android.view.MotionEvent.ACTION_UP) {
                                    // Converts the touch point from view coordinates to
                                    // text-layout coordinates. Padding is subtracted and scroll
                                    // added, so the lookup still hits the right character after
                                    // scrolling.
                                    val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
                                    val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
                                    val layout = widget.layout
                                    // Finds the line under the touch, then the character offset
                                    // nearest the x position on that line.
                                    val line = layout.getLineForVertical(y)
                                    val off = layout.getOffsetForHorizontal(line, x.toFloat())
                                    // Only the span at that exact offset is checked, and only its
                                    // first entry. A tap counts only if it lands on a character
                                    // inside the revoke link.
                                    val spans = buffer.getSpans(off, off, android.text.style.URLSpan::class.java)
                                    if (spans.isNotEmpty() && spans[0].url == "kindly://revoke-compliance") {
                                        onRevokeClick()
                                        return true
                                    }
                                }
                                // Taps on other text, other links, and every non-UP event go to
                                // the default LinkMovementMethod.
                                return super.onTouchEvent(widget, buffer, event)
                            }
                        }
                        // Wrap-content layout params let the TextView shrink to its text, so the
                        // wrapContent modifiers on the AndroidView can centre it.
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        this.textAlignment = View.TEXT_ALIGNMENT_CENTER
                        this.textSize = 12f
                    }
                },
                update = { textView ->
                    var htmlMessage = message
                        .replace("<p>", "", ignoreCase = true) // Rimuovi tag di apertura <p>
                        .replace("</p>", "<br>", ignoreCase = true) // Sostituisci </p> con <br>
                        .replace(Regex("<p\\b[^>]*>", RegexOption.IGNORE_CASE), "") // Rimuovi p con attributi aperti
                        .replace(Regex("</p\\b[^>]*>", RegexOption.IGNORE_CASE), "<br>") // Sostituisci chiusura p con attributi con <br>
                    
                    // Find and make revoke compliance clickable
                    if (hasRevokePart && parts[1].isNotEmpty()) {
                        val acceptanceText = parts[0]
                        val revokeText = parts[1]
                        // String.replace swaps every occurrence of the revoke text in the HTML,
                        // not only the second line. The revoke text comes from the unstripped
                        // message, so it matches only if it still appears word for word after the
                        // paragraph tags are stripped.
                        htmlMessage = htmlMessage.replace(
                            revokeText,
                            "<a href=\"kindly://revoke-compliance\"><u>$revokeText</u></a>"
                        )
                    }
                    
                    val styledText = HtmlCompat.fromHtml(
                        htmlMessage,
                        HtmlCompat.FROM_HTML_MODE_COMPACT
                    )
                    
                    textView.text = styledText
                    textView.setTextColor(textColor.toArgb())
                }
            )
        }
    }
}

/**
 * Renders the compliance notice without HTML: the first line is plain text and the second is an
 * underlined clickable Text. Lines after the second are ignored.
 */
@Composable
fun ComplianceEventMessageUILegacy(
    message: String,
    onRevokeClick: () -> Unit,
    testTag: String = ""
) {
    // getOrElse yields empty strings for missing parts. A message with no newline shows only the
    // acceptance text, and an empty message shows only the shield icon.
    val parts = message.split("\n")
    val acceptanceText = parts.getOrElse(0) { "" }
    val revokeText = parts.getOrElse(1) { "" }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentWidth()
            .wrapContentSize(Alignment.Center)
            .testTag(testTag)
            .semantics(mergeDescendants = false) {
                this.testTag = testTag
                this.contentDescription = "Compliance message"
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {

        Image(
            painter = painterResource(id = R.drawable.kindly_ic_compliance_shield),
            contentDescription = "Compliance shield icon",
            modifier = Modifier
                .size(35.dp)
                .padding(end = 8.dp)
                .align(Alignment.CenterVertically)

        )

        Column(
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .wrapContentWidth()
                .wrapContentHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Empty parts are skipped, so no blank Text or zero-content click target is laid out.
            if (acceptanceText.isNotEmpty()) {
                Text(
                    text = acceptanceText,
                    fontSize = 12.sp,
                    color = Color.Black,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .semantics(mergeDescendants = false) {
                            this.testTag = "text_compliance_acceptance"
                            this.contentDescription = acceptanceText
                        }
                )
            }

            if (revokeText.isNotEmpty()) {
                // clickable comes before padding, so the 4dp top gap is part of the touch target.
                Text(
                    text = revokeText,
                    fontSize = 12.sp,
                    color = Color.Black,
                    textDecoration = TextDecoration.Underline,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .clickable { onRevokeClick() }
                        .padding(top = 4.dp)
                        .semantics(mergeDescendants = false) {
                            this.testTag = "button_revoke_compliance"
                            // The description includes the revoke wording, so screen readers
                            // announce what the control does.
                            this.contentDescription = "Revoke compliance: $revokeText"
                        }
                )
            }
        }

    }
}

/**
 * Lays out the avatar and message bubble in a row, with the bubble colour from the theme and a
 * text colour readable on it.
 */
@Composable
fun ConstraintAgent(img: String, msg: String) {
    val collectedBackgroundColor = ColorKindly.getKindlyColor(ItemColor.ColorBotMessageBackground)
    val textColor = ColorUtils.readableTextColor(backgroundColor = collectedBackgroundColor)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) {
                this.testTag = "row_agent_message"
                this.contentDescription = "Agent message row"
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Coil loads the avatar from the img string with crossfade turned off.
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(img)
                .crossfade(false)
                .build(),
            contentDescription = "Agent avatar",
            modifier = Modifier
                .clip(CircleShape)
                .border(0.5.dp, Color.Black, CircleShape)
                .size(35.dp)
                .semantics(mergeDescendants = false) {
                    // The order of clip, border and size matters: the image is clipped to a circle
                    // and ringed with a 0.5dp black border at 35dp. FillBounds stretches the image
                    // to fill that square, whatever its aspect ratio.
                    this.testTag = "image_agent_avatar"
                    this.contentDescription = "Agent avatar"
                },
            contentScale = ContentScale.FillBounds
        )

        // weight(1f) gives the column all the row width left after the avatar and 16dp gap, so
        // long text wraps instead of pushing past the screen edge.
        Column(
            modifier = Modifier
                .padding(start = 16.dp)
                .weight(1f),
            verticalArrangement = Arrangement.Top
        ) {
            // msg is passed through htmlToString before display. The background is applied before
            // padding, so the 8dp inset lies inside the rounded bubble.
            Text(
                text = htmlToString(msg),
                fontSize = 14.sp,
                lineHeight = 20.sp,
                letterSpacing = 0.2.sp,
                color = textColor,
                textAlign = TextAlign.Start,
                modifier = Modifier
                    .background(
                        collectedBackgroundColor,
                        RoundedCornerShape(8.dp)
                    )
                    .padding(8.dp),
            )
        }
    }
}
