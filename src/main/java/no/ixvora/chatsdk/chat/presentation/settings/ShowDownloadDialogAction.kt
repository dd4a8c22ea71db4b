/*
 * Sets the shared download-dialog flag to true; composables reading that state recompose on the
 * change.
 */
package no.ixvora.chatsdk.chat.presentation.settings

import androidx.compose.runtime.MutableState

private class ShowDownloadDialogAction(
    private val showDownloadDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDownloadDialog.value = true
    }
}
