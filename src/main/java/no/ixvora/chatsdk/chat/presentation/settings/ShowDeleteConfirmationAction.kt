/*
 * Opens the delete confirmation dialog by setting the shared Compose state flag to true, which
 * recomposes its readers.
 */
package no.ixvora.chatsdk.chat.presentation.settings

import androidx.compose.runtime.MutableState

private class ShowDeleteConfirmationAction(
    private val showDeleteConfirmationDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirmationDialog.value = true
    }
}
