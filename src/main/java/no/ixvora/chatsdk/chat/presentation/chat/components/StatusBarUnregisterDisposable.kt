/*
 * When the effect is disposed, this logs the handover status bar's hash code at verbose level,
 * then unregisters that status bar from the status bar view model.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import androidx.compose.runtime.DisposableEffectResult

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.presentation.statusbar.HandoverStateView
import no.ixvora.chatsdk.chat.presentation.statusbar.StatusBarViewModel

private class StatusBarUnregisterDisposable(
    private val handoverStatusBar: HandoverStateView,
    private val statusBarViewModel: StatusBarViewModel
) : DisposableEffectResult {
    
    override fun dispose() {
        // The hash code shows in the log which status bar instance is being removed.
        Logger.log(LogLevelEnum.VERBOSE, tag, "disposableEffect cleanup - unregistering ${handoverStatusBar.hashCode()}")
        // The log line comes first, so it is written even if unregistering fails.
        statusBarViewModel.unregisterHandoverStatusBar(handoverStatusBar)
    }
}
