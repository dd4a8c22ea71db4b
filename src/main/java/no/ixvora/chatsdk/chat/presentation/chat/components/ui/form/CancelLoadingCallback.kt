/*
 * Lets the cancel callback set the shared loading flag, writing whatever Boolean it passes
 * straight through.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form

import androidx.compose.runtime.MutableState

internal class CancelLoadingCallback(
    private val isLoading: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(loading: Boolean) {
        isLoading.value = loading
    }
}
