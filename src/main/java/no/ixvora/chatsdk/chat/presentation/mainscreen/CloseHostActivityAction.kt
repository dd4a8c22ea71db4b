/*
 * Wraps a close action that finishes the captured context only when it is a ChatSDKActivity; any
 * other context is left alone.
 */
package no.ixvora.chatsdk.chat.presentation.mainscreen

import android.content.Context
import no.ixvora.chatsdk.chat.presentation.ChatSDKActivity

/**
 * `{ (context as? ChatSDKActivity)?.finish() }` — captures `context`.
 */
internal class CloseHostActivityAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        (context as? ChatSDKActivity)?.finish()
    }
}
