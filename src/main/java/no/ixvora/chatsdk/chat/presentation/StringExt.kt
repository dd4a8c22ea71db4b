/*
 * Extensions that parse a color string into a Compose Color and strip HTML markup to plain text,
 * using legacy mode on API 24 and above.
 */
package no.ixvora.chatsdk.chat.presentation

import android.os.Build
import android.text.Html
import androidx.compose.ui.graphics.Color
import androidx.core.graphics.toColorInt

val String.color: Color
    get() = Color(this.toColorInt())

fun String.htmlToPlainText(): String {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY).toString()
    } else {
        Html.fromHtml(this).toString()
    }
}
