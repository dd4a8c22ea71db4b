/*
 * Click handler that opens a link through LinkHandler. It does nothing when the link is null or
 * empty.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui

import android.content.Context

import no.ixvora.chatsdk.chat.common.LinkHandler

internal class OpenLinkAction(
    private val link: String?,
    private val context: Context,
) : () -> Unit /* kotlin.jvm.functions.Function0<kotlin.Unit> */ {



    override fun invoke() {
        link?.let {
            if (it.isNotEmpty()) {
                LinkHandler.openLink(context, it)
            }
        }
    }

}
