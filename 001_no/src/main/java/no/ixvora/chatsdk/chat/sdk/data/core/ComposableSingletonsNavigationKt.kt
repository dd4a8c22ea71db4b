/*
 * Holds the composable bodies of navigation destinations, each of which reads its string arguments
 * from the NavBackStackEntry. A destination that needs an argument renders nothing when that
 * argument is absent. Screens that lead elsewhere navigate through MainNavigationCoordinator.
 */
package no.ixvora.chatsdk.chat.sdk.data.core

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import java.net.URLDecoder
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.WebScreen
import no.ixvora.chatsdk.chat.presentation.feedback.ConversationScreenWrapper
import no.ixvora.chatsdk.chat.presentation.imagedetails.ImageDetailsScreen
import no.ixvora.chatsdk.chat.presentation.language.LanguageScreen
import no.ixvora.chatsdk.chat.presentation.navigation.MainNavigationCoordinator
import no.ixvora.chatsdk.chat.presentation.settings.ScreenType
import no.ixvora.chatsdk.chat.presentation.settings.SettingsScreen
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.TriggerTypeSDK

internal object ComposableSingletonsNavigationKt {
    /**
     * The imageUrl argument is URL-decoded as UTF-8 before it reaches ImageDetailsScreen.
     */
    internal val lambda1: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        val imageUrl = it.arguments?.getString("imageUrl")
        if (imageUrl != null) {
            ImageDetailsScreen(URLDecoder.decode(imageUrl, "UTF-8"))
        }
    }

    /**
     * Choosing the language entry pushes the language screen through the coordinator.
     */
    internal val lambda2: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        SettingsScreen(
            { type ->
                return@SettingsScreen when (type) {
                    is ScreenType.Language -> MainNavigationCoordinator.pushLanguageViewController()
                }
            })
    }

    /**
     * Leaving this screen returns to the root screen rather than popping a single level.
     */
    internal val lambda3: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        LanguageScreen({ MainNavigationCoordinator.popToRootViewController() })
    }

    internal val lambda4: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ConversationScreenWrapper()
    }

    /**
     * The url argument goes to WebScreen as given, without the decoding the image route applies.
     */
    internal val lambda5: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        val url = it.arguments?.getString("url")
        if (url != null) {
            WebScreen(url)
        }
    }

    internal val lambda6: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        val triggerTypeString = it.arguments?.getString("triggerTypeString")
        if (triggerTypeString != null) {
            TriggerTypeSDK.valueOf(triggerTypeString)
        }
    }
}
