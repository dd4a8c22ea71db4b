/*
 * Shows the chat settings top bar. Its title comes from the language configuration, with a string
 * resource as fallback, and its back action pops the current view controller.
 */
package no.ixvora.chatsdk.chat.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.presentation.components.SimpleTopBar
import no.ixvora.chatsdk.chat.presentation.configurations.ItemLanguage
import no.ixvora.chatsdk.chat.presentation.configurations.LanguageConfigs
import no.ixvora.chatsdk.chat.presentation.navigation.MainNavigationCoordinator

@Composable
fun SettingsTopBar() {
    // The configured text is used when present; a null result falls back to the bundled
    // chat_settings string.
    val text = LanguageConfigs.getLanguage(ItemLanguage.ChatSettings) ?: stringResource(R.string.chat_settings)
    SimpleTopBar(text, onBackClick = {
        MainNavigationCoordinator.popCurrentViewController()
    })
}
