/*
 * Click handler that only clears the download dialog flag, closing it without starting a download.
 */
package no.ixvora.chatsdk.chat.presentation.settings

import androidx.compose.runtime.MutableState

internal class HideDownloadDialogClick(
    private val showDownloadDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDownloadDialog.value = false
    }
}
