/*
 * Handles the gallery option: it hides the attachment dialog, then launches the picker filtered to
 * images. The picked URI goes to the launcher's own result callback.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import android.net.Uri

internal class GalleryClickAction(
    private val launcherGallery: ManagedActivityResultLauncher<String, Uri?>,
    private val showAttachmentDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAttachmentDialog.value = false
        launcherGallery.launch("image/*")
    }
}
