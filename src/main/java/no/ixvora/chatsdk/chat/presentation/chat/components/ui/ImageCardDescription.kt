/*
 * A semantics callback that labels an image card by its page for accessibility.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class ImageCardDescription(
    private val page: Int
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        // Page is zero-based, so page 0 reads "Image card 1".
        receiver.contentDescription = "Image card ${page + 1}"
    }
}
