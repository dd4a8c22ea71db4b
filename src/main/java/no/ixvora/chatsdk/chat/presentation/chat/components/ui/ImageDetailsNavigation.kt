/*
 * Binds an image URL to a navigation callback, giving a no-argument handler that forwards that
 * URL.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui

internal class ImageDetailsNavigation(
    private val onNavigateToDetailsImage: (String) -> Unit,
    private val imageUrl: String,
) : () -> Unit {
    override fun invoke() {
        onNavigateToDetailsImage(imageUrl)
    }
}
