/*
 * Turns a tap on a link in a TextView into a LinkHandler call, and leaves all other touches to
 * LinkMovementMethod.
 */
package no.ixvora.chatsdk.chat.presentation.compliancebanner

import android.content.Context
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView
import no.ixvora.chatsdk.chat.common.LinkHandler

// Opens tapped links through LinkHandler instead of the default link handling
internal class ComplianceLinkMovementMethod(private val context: Context) :
    LinkMovementMethod() {
    override fun onTouchEvent(
        widget: TextView,
        buffer: Spannable,
        event: MotionEvent
    ): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            // Converts view coordinates to text-layout coordinates. For example, a touch at x 50
            // with 16 left padding and 0 scroll gives 34.
            val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
            val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY

            val layout = widget.layout
            val line = layout.getLineForVertical(y)
            val offset = layout.getOffsetForHorizontal(line, x.toFloat())

            // An empty range at the offset returns the spans covering that character. If several
            // overlap, only the first is opened.
            val links = buffer.getSpans(offset, offset, URLSpan::class.java)

            if (links.isNotEmpty()) {
                val url = links[0].url
                LinkHandler.openLink(context, url)
                return true
            }
        }
        // Other actions, and taps away from any link, keep the default selection and scrolling
        // behaviour.
        return super.onTouchEvent(widget, buffer, event)
    }
}
