/*
 * Writes each received Uri into the held Compose state and replaces the previous value, the same
 * behaviour as CameraPermissionResultHandler.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class ItemsImageUriHandler(
    private val tempImageUriState: MutableState<Uri>
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        tempImageUriState.value = uri
    }
}
