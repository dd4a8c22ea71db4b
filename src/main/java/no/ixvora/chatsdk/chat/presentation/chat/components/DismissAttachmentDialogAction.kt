/*
 * Closes the attachment dialog by setting its shared visibility state to false; nothing else
 * changes.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import androidx.compose.runtime.MutableState

internal class DismissAttachmentDialogAction(
    private val showAttachmentDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAttachmentDialog.value = false
    }
}
