/*
 * On finger lift over a TextView, maps the touch point to a character offset and hands the URLSpan
 * found there to LinkHandler; any other touch falls through to the standard link movement
 * handling.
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

class WelcomePageContentLinkMovement(
    private val context: Context
) : LinkMovementMethod() {
    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action = event.action
        
        if (action == MotionEvent.ACTION_UP) {
            val x = event.x.toInt()
            val y = event.y.toInt()
            
            val layout = widget.layout
            // Padding is subtracted and scroll added so the point is relative to the text layout,
            // e.g. x=50, totalPaddingLeft=10, scrollX=0 gives 40 px.
            val offset = layout.getOffsetForHorizontal(
                layout.getLineForVertical(y - widget.totalPaddingTop + widget.scrollY),
                (x - widget.totalPaddingLeft + widget.scrollX).toFloat()
            )
            
            // The empty range offset..offset returns every URLSpan covering that character; only
            // the first one is opened.
            val link = (buffer as Spanned).getSpans(offset, offset, URLSpan::class.java)
            
            if (link.isNotEmpty()) {
                val url = link[0].url
                LinkHandler.openLink(context, url)
                return true
            }
        }
        
        return super.onTouchEvent(widget, buffer, event)
    }
}
