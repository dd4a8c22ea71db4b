/*
 * Opens the first URLSpan under a released touch in a TextView through LinkHandler, using the
 * Context given at construction; other events, and lifts that hit no link, go to
 * LinkMovementMethod.
 */
package no.ixvora.chatsdk.chat.presentation.welcomepage

import android.content.Context
import android.text.Spannable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView
import no.ixvora.chatsdk.chat.common.LinkHandler

class WelcomePageScreenLinkMovement(
    private val context: Context
) : LinkMovementMethod() {
    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_UP -> {
                val x = event.x.toInt()
                val y = event.y.toInt()

                val textX = x - widget.totalPaddingLeft + widget.scrollX
                // Shifts view coordinates into layout space, e.g. y=120, totalPaddingTop=20 and
                // scrollY=30 gives 130 for the line lookup.
                val textY = y - widget.totalPaddingTop + widget.scrollY

                val layout = widget.layout
                val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(textY), textX.toFloat())

                val links = (buffer as Spanned).getSpans(offset, offset, URLSpan::class.java)

                if (links.isNotEmpty()) {
                    val url = links[0].url
                    LinkHandler.openLink(context, url)
                    // Returning true consumes the lift, so the superclass does not also handle
                    // this link tap.
                    return true
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event)
    }
}
