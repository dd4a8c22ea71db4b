/*
 * Opens a URL in an external app unless the host's KindlySDKInteraction declines it. The decision
 * comes from LifecycleVars.kindlyInterface; with no interface set, the SDK opens the link. Launch
 * failures are logged, not thrown.
 */
package no.ixvora.chatsdk.chat.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import no.ixvora.chatsdk.chat.ExceptionLogger
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars

object LinkHandler {
    private const val TAG = "LinkHandler"

    fun openLink(context: Context, url: String): Boolean {
        // Check if the host app wants to handle this link
        val handledByHost = LifecycleVars.kindlyInterface?.shouldHandleLink(url) ?: true

        if (!handledByHost) {
            Logger.log(
                LogLevelEnum.DEBUG,
                TAG,
                "Host app chose to handle link: $url"
            )
            // False tells the caller that the SDK did not open the link.
            return  false
        }

        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

            context.startActivity(intent)
        } catch (e: Exception) {
            ExceptionLogger.logException(
                e,
                StringBuilder("Failed to open link: ").append(url).append(" - "),
                Logger,
                LogLevelEnum.ERROR,
                TAG
            )
        }
        // True means the SDK took the link, even if starting the activity failed.
        return  true
    }
}
