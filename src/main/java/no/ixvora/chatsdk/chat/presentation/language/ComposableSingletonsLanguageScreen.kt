/*
 * Supplies one shared composable lambda that draws the language screen's top bar, whose back press
 * pops the current view from the navigation coordinator.
 */
package no.ixvora.chatsdk.chat.presentation.language

import androidx.compose.runtime.Composable
import no.ixvora.chatsdk.chat.presentation.components.SimpleTopBar
import no.ixvora.chatsdk.chat.presentation.configurations.ItemLanguage
import no.ixvora.chatsdk.chat.presentation.configurations.LanguageConfigs
import no.ixvora.chatsdk.chat.presentation.navigation.MainNavigationCoordinator

internal object ComposableSingletonsLanguageScreen {
    /**
     * The title uses the English fallback whenever the configured lookup returns null.
     */
    val changeLanguageTopBar: @Composable () -> Unit = {
        SimpleTopBar(
            title = LanguageConfigs.getLanguage(ItemLanguage.ChangeLanguageButton) ?: "Change Language",
            onBackClick = {
                MainNavigationCoordinator.popCurrentViewController()
            },
        )
    }
}
