/*
 * Mirrors network availability onto the status bar: false shows the no-internet bar, and true
 * hides it.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import kotlinx.coroutines.flow.FlowCollector
import no.ixvora.chatsdk.chat.core.Logger

internal fun ChatViewModel.networkStateCollector(): FlowCollector<Boolean> =
    FlowCollector<Boolean> { isNetworkAvailable ->
        if (!isNetworkAvailable) {
            Logger.log(tag, "Network unavailable, showing no internet status bar")
            statusBarViewModel.showNoInternet()
        } else {
            Logger.log(tag, "Network available, hiding no internet status bar")
            // Only the no-internet bar is hidden here; the connection error bar stays unchanged.
            statusBarViewModel.hideNoInternet()
        }
    }
