/*
 * Wraps a context and link into a no-argument callback that opens the link through LinkHandler
 * when invoked.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui

import android.content.Context
import no.ixvora.chatsdk.chat.common.LinkHandler

internal class OpenLinkAction(
    private val context: Context,
    private val link: String,
) : () -> Unit {
    override fun invoke() {
        LinkHandler.openLink(context, link)
    }
}
