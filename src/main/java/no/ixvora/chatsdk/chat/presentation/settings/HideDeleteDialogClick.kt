/*
 * Click handler that only clears the delete confirmation flag, closing the dialog without deleting
 * anything.
 */
package no.ixvora.chatsdk.chat.presentation.settings

import androidx.compose.runtime.MutableState

internal class HideDeleteDialogClick(
    private val showDeleteConfirmationDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirmationDialog.value = false
    }
}
