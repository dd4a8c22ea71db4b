/*
 * Cleanup result for a Compose DisposableEffect that removes the given global-layout listener from
 * the view's tree observer when the effect is disposed.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult

class ConversationWrapperDisposable(
    private val view: View,
    private val listener: ViewTreeObserver.OnGlobalLayoutListener
) : DisposableEffectResult {
    override fun dispose() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }
}
