/*
 * When the effect is disposed, this removes the global layout listener from the view's tree
 * observer, so it no longer gets layout callbacks.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import android.view.View
import android.view.ViewTreeObserver

import androidx.compose.runtime.DisposableEffectResult

private class GlobalLayoutListenerDisposable(
    private val view: View,
    private val listener: ViewTreeObserver.OnGlobalLayoutListener
) : DisposableEffectResult {
    override fun dispose() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }
}
