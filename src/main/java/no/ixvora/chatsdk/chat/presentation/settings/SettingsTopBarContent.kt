/*
 * Shows the settings screen's top bar, and back clicks pop the current screen through
 * MainNavigationCoordinator.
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
fun SettingsTopBarContent() {
    // A non-null language override from LanguageConfigs wins; on null, the bundled chat_settings
    // string is used.
    val topBarTitle =
        LanguageConfigs.getLanguage(ItemLanguage.ChatSettings) ?: stringResource(R.string.chat_settings)
    SimpleTopBar(
        title = topBarTitle,
        onBackClick = {MainNavigationCoordinator.popCurrentViewController()}
    )
}
