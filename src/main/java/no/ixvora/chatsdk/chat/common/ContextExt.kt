/*
 * Context helpers: one builds an encoded mailto URI with optional subject and body and opens it
 * through a chooser; the others show toasts from text or a string resource.
 */
package no.ixvora.chatsdk.chat.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.annotation.StringRes

fun Context.emailTo(
    email: String,
    subject: String? = null,
    content: String? = null,
) {
    // Encoding keeps '&', '?' or spaces in the address, subject or body from breaking the URI.
    var uriText = "mailto:" + Uri.encode(email)
    if (!subject.isNullOrEmpty())
        uriText +=
            "?subject=" +
                    Uri.encode(
                        subject
                    )
    if (!content.isNullOrEmpty())
        uriText +=
            // The body starts the query when there is no subject
            (if (subject.isNullOrEmpty()) "?body=" else "&body=") +
                    Uri.encode(
                        content
                    )
    val intent = Intent(
        Intent.ACTION_VIEW, Uri.parse(uriText)
    )

    // Wrapping the intent in a chooser lets the user pick the app each time.
    startActivity(
        Intent.createChooser(
            intent,
            null
        )
    )
}

fun Context.showToast(@StringRes content: Int, length: Int? = null){
    // A null length falls back to Toast.LENGTH_SHORT.
    Toast.makeText(this, content, length ?: Toast.LENGTH_SHORT).show()
}

fun Context.showToast(content: String, length: Int? = null){
    Toast.makeText(this, content, length ?: Toast.LENGTH_SHORT).show()
}
