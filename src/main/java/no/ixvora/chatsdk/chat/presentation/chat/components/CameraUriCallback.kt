/*
 * Stores each URI it receives in shared Compose state, here the pending camera image URI.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class CameraUriCallback(
    private val tempImageUri: MutableState<Uri?>
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        tempImageUri.value = uri
    }
}
