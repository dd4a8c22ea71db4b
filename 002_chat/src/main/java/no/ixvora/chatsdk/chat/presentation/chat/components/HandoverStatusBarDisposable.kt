package no.ixvora.chatsdk.chat.presentation.chat.components

import androidx.compose.runtime.DisposableEffectResult
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.presentation.statusbar.HandoverStateView
import no.ixvora.chatsdk.chat.presentation.statusbar.StatusBarViewModel

/**
 * Disposable class for handling the HandoverStateView in the disposable effect.
 *
 * This class is used to unregister the HandoverStateView from the StatusBarViewModel
 * when the composable is disposed.
 *
 * @param handoverStatusBar The HandoverStateView to be unregistered.
 * @param statusBarViewModel The StatusBarViewModel to unregister the view from.
 */
class HandoverStatusBarDisposable(
    private val handoverStatusBar: HandoverStateView,
    private val statusBarViewModel: StatusBarViewModel
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change. It unregisters the exact view
     * instance given at construction.
     */
    override fun dispose() {
        // The hash code lets this line be matched with the registration log for the same view.
        Logger.log(LogLevelEnum.VERBOSE, tag, "disposableEffect cleanup - unregistering ${handoverStatusBar.hashCode()}")
        statusBarViewModel.unregisterHandoverStatusBar(handoverStatusBar)
    }
}
