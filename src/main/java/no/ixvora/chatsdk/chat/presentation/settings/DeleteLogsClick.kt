/*
 * Click handler that closes the delete confirmation dialog, then asks the view model to delete the
 * logs.
 */
package no.ixvora.chatsdk.chat.presentation.settings

import androidx.compose.runtime.MutableState

internal class DeleteLogsClick(
    private val viewModel: SettingViewModel,
    private val showDeleteConfirmationDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirmationDialog.value = false
        viewModel.deleteLogs()
    }
}
