/*
 * Passes a URI picked from the gallery to the chat view model, together with a new random UUID
 * string.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import android.net.Uri

import java.util.UUID

import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel

internal class GalleryUriHandler(
    private val viewModel: ChatViewModel
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        // A new id is made on each call, so picking the same image twice gives two different ids.
        viewModel.onReceivedUriFromGallery(uri, UUID.randomUUID().toString())
    }
}
