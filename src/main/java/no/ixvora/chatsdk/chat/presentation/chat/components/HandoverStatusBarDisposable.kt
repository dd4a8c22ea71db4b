/*
 * Cleanup result for a Compose DisposableEffect that unregisters one handover status bar view from
 * the StatusBarViewModel when the effect is disposed.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import androidx.compose.runtime.DisposableEffectResult
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.presentation.statusbar.HandoverStateView
import no.ixvora.chatsdk.chat.presentation.statusbar.StatusBarViewModel

class HandoverStatusBarDisposable(
    private val handoverStatusBar: HandoverStateView,
    private val statusBarViewModel: StatusBarViewModel
) : DisposableEffectResult {
    override fun dispose() {
        // The logged hash code ties this cleanup to the exact view instance that is being
        // unregistered.
        Logger.log(
            LogLevelEnum.VERBOSE,
            tag,
            "disposableEffect cleanup - unregistering ${handoverStatusBar.hashCode()}"
        )
        statusBarViewModel.unregisterHandoverStatusBar(handoverStatusBar)
    }
}
