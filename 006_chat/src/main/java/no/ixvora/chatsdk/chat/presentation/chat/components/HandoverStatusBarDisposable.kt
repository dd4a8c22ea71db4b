/*
 * Cleanup result for a Compose DisposableEffect. When the effect leaves composition or its keys
 * change, dispose logs the view's hash code and unregisters that handover status bar view from the
 * StatusBarViewModel.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import androidx.compose.runtime.DisposableEffectResult
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.presentation.statusbar.HandoverStateView
import no.ixvora.chatsdk.chat.presentation.statusbar.StatusBarViewModel

/**
 * Custom class implementing disposable result for handover status bar
 */
internal class HandoverStatusBarDisposable(
    private val handoverStatusBar: HandoverStateView,
    private val statusBarViewModel: StatusBarViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        Logger.log(
            LogLevelEnum.VERBOSE,
            tag,
            "disposableEffect cleanup - unregistering ${handoverStatusBar.hashCode()}",
        )
        statusBarViewModel.unregisterHandoverStatusBar(handoverStatusBar)
    }
}
