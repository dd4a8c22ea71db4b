/*
 * Callback that writes each Uri it receives into the shared Compose state, so composables that
 * read that state recompose.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class CameraPermissionResultHandler(
    private val tempImageUriState: MutableState<Uri>
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        tempImageUriState.value = uri
    }
}
