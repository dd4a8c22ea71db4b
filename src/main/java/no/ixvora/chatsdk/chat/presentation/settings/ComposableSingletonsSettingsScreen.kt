/*
 * Draws the chat settings top bar. Its title comes from the configured language text, with a
 * bundled string resource as the fallback. Pressing back pops the current view controller through
 * the main navigation coordinator.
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
internal fun SettingsTopBarLanguage() {
    // The string resource is read only when the language lookup for ChatSettings returns null.
    SimpleTopBar(
        title = LanguageConfigs.getLanguage(item = ItemLanguage.ChatSettings)
            ?: stringResource(id = R.string.chat_settings),
        onBackClick = {
            MainNavigationCoordinator.popCurrentViewController()
        },
    )
}
