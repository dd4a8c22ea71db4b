/*
 * Holds a composable top bar for the language screen. Its title comes from the language
 * configuration, and its back action pops the current view controller.
 */
package no.ixvora.chatsdk.chat.presentation.language

import androidx.compose.runtime.Composable
import no.ixvora.chatsdk.chat.presentation.components.SimpleTopBar
import no.ixvora.chatsdk.chat.presentation.configurations.ItemLanguage
import no.ixvora.chatsdk.chat.presentation.configurations.LanguageConfigs
import no.ixvora.chatsdk.chat.presentation.navigation.MainNavigationCoordinator

internal object LanguageScreenSingletons {
    /**
     * Falls back to the literal "Change Language" when getLanguage returns null for
     * ChangeLanguageButton, so the bar always has a title.
     */
    val lambda1: @Composable () -> Unit = {
        val title = LanguageConfigs.getLanguage(ItemLanguage.ChangeLanguageButton) ?: "Change Language"
        SimpleTopBar(
            title = title,
            onBackClick = {
                MainNavigationCoordinator.popCurrentViewController()
            }
        )
    }
}
