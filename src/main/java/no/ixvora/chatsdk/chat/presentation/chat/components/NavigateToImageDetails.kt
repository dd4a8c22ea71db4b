/*
 * Opens the image details screen for an image URL, using the shared navigation controller and a
 * route built from that URL.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import no.ixvora.chatsdk.chat.presentation.navigation.NavigationItem
import no.ixvora.chatsdk.chat.sdk.data.core.Navigation

private object NavigateToImageDetails : (String) -> Unit {
    override fun invoke(url: String) {
        Navigation.navController.navigate(NavigationItem.ImageDetails.createRoute(url))
    }
}
