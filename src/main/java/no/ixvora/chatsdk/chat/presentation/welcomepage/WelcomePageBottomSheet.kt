/*
 * Shows a welcome page as a full-screen card over a half-transparent black backdrop, with the page
 * body drawn by WelcomePageContent. The card colour comes from the theme colours whenever
 * ThemeManager reports a user or API theme. Otherwise it follows the system dark setting. The text
 * colour is then derived from that background. The caller's callbacks are passed through
 * unchanged, with onDismiss wired as the content's close action.
 */
package no.ixvora.chatsdk.chat.presentation.welcomepage

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ColorUtils
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor
import no.ixvora.chatsdk.chat.presentation.theme.ThemeManager
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.WelcomePageDataSDK

@Composable
internal fun WelcomePageBottomSheet(
    welcomePageData: WelcomePageDataSDK,
    languages: List<Pair<String, String>>,
    currentLanguageCode: String,
    onLanguageChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onStartChat: () -> Unit,
) {
    // Read on every composition but only used when neither a user nor an API theme is set.
    val systemIsDark = isSystemInDarkTheme()
    val hasManualTheme = ThemeManager.hasUserTheme()
    val hasApiTheme = ThemeManager.hasAPITheme()
    // A manual or API theme takes priority over the system mode, so a dark system with an API
    // theme still gets the themed background.
    val backgroundColor = if (hasManualTheme || hasApiTheme) {
        ColorKindly.getKindlyColor(ItemColor.ColorBackground)
    } else {
        if (systemIsDark) Color(0xFF121212) else Color.White
    }
    // Deriving the text colour from the chosen background keeps it readable against whichever of
    // the three background sources won.
    val textColor = ColorUtils.readableTextColor(backgroundColor)

    // Full-screen overlay card that covers the entire screen
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .semantics {
                // The test tags and descriptions let UI tests and accessibility services find the
                // overlay and the card.
                testTag = "view_welcome_page_overlay"
                contentDescription = "Welcome page overlay"
            },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The card also fills the whole overlay, and only its top corners are rounded, by 12 dp.
        Card(
            modifier = Modifier
                .fillMaxSize()
                .semantics {
                    testTag = "card_welcome_page"
                    contentDescription = "Welcome page content"
                },
            shape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp),
            backgroundColor = backgroundColor,
            elevation = 8.dp
        ) {
            // showHeader is true so the content draws its own header, which carries the close
            // action tied to onDismiss.
            WelcomePageContent(
                welcomePageData = welcomePageData,
                languages = languages,
                currentLanguageCode = currentLanguageCode,
                mainBackground = backgroundColor,
                textColor = textColor,
                onLanguageChange = onLanguageChange,
                onStartChat = onStartChat,
                onClose = onDismiss,
                showHeader = true,
            )
        }
    }
}
