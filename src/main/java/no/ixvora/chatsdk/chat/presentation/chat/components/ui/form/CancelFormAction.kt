/*
 * Handles the cancel button by raising the shared loading flag and then calling the caller's
 * cancel callback with a CancelLoadingCallback that can clear it.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form

import androidx.compose.runtime.MutableState
import no.ixvora.chatsdk.chat.sdk.data.entity.FormSDK

internal class CancelFormAction(
    private val onFormCancelled: (FormSDK, (Boolean) -> Unit) -> Unit,
    private val form: FormSDK,
    private val isLoading: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isLoading.value = true
        onFormCancelled(form, CancelLoadingCallback(isLoading))
    }
}
