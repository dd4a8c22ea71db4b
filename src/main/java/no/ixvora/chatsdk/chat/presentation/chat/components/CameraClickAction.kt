/*
 * Handles the camera option of the attachment dialog. If CAMERA permission is already granted, it
 * opens the camera at once; otherwise it requests the permission. The URI that openCamera hands
 * back is stored in tempImageUri through CameraUriCallback.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

internal class CameraClickAction(
    private val context: Context,
    private val launcherCamera: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val showAttachmentDialog: MutableState<Boolean>,
    private val tempImageUri: MutableState<Uri?>
) : () -> Unit {
    override fun invoke() {
        // The dialog is closed first in both branches, so it is gone before the camera or the
        // permission prompt appears.
        showAttachmentDialog.value = false
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            openCamera(context, launcherCamera, CameraUriCallback(tempImageUri))
        } else {
            // Ask for the camera permission first; the result launcher opens the camera
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
}
