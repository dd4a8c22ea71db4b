/*
 * Maps navigation back-stack entries to chat SDK screens. Each function reads its route arguments
 * from the entry, composes one screen, and sends that screen's navigation callbacks to
 * MainNavigationCoordinator or Navigation. Destinations that need an argument compose nothing when
 * the argument is absent.
 */
package no.ixvora.chatsdk.chat.sdk.data.core

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import java.net.URLDecoder
import no.ixvora.chatsdk.chat.presentation.chat.ConversationScreenWrapper
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.WebScreen
import no.ixvora.chatsdk.chat.presentation.feedback.FeedbackBottomSheetWrapper
import no.ixvora.chatsdk.chat.presentation.imagedetails.ImageDetailsScreen
import no.ixvora.chatsdk.chat.presentation.language.LanguageScreen
import no.ixvora.chatsdk.chat.presentation.navigation.MainNavigationCoordinator
import no.ixvora.chatsdk.chat.presentation.settings.ScreenType
import no.ixvora.chatsdk.chat.presentation.settings.SettingsScreen
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.TriggerTypeSDK

internal object ComposableSingletonsNavigation {

    @Composable
    fun ImageDetailsDestination(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The imageUrl argument arrives percent-encoded, and decoding it as UTF-8 turns, for
        // example, %2F back into / before the screen loads it.
        entry.arguments?.getString("imageUrl")?.let { encodedUrl ->
            val imageUrl = URLDecoder.decode(encodedUrl, "UTF-8")
            ImageDetailsScreen(url = imageUrl)
        }
    }

    @Composable
    fun SettingsDestination(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Only ScreenType.Language is handled here, and it pushes the language screen onto the
        // coordinator's stack.
        SettingsScreen(onNavigate = {
            when (it) {
                is ScreenType.Language -> MainNavigationCoordinator.pushLanguageViewController()
            }
        })
    }

    @Composable
    fun LanguageDestination(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Whatever the language screen reports, navigation returns to the root screen.
        LanguageScreen(
            onNavigate = {
                MainNavigationCoordinator.popToRootViewController()
            }
        )
    }

    @Composable
    fun ConversationDestination(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ConversationScreenWrapper()
    }

    @Composable
    fun WebDestination(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Unlike the image route, the url is passed to WebScreen exactly as received, without
        // URL-decoding.
        entry.arguments?.getString("url")?.let { encodedUrl ->
            WebScreen(url = encodedUrl)
        }
    }

    @Composable
    fun TriggerTypeDestination(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // valueOf accepts only an exact TriggerTypeSDK constant name and throws
        // IllegalArgumentException for any other string.
        entry.arguments?.getString("triggerTypeString")?.let { triggerTypeString ->
            val triggerType = TriggerTypeSDK.valueOf(triggerTypeString)
            // The sheet reads its trigger type and visibility from Navigation.
            LaunchedEffect(triggerType) { Navigation.showFeedbackForm(triggerType) }
            // The effect above is keyed on triggerType, so it fires on entry and again only when
            // the value changes, not on every recomposition.
            FeedbackBottomSheetWrapper()
        }
    }
}
