/*
 * Full-screen loading view: a centered circular progress indicator on a filled background, both
 * tagged for tests and accessibility. Colors come from ColorKindly when ThemeManager reports a
 * user or API theme. Otherwise they follow the system light or dark setting.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.tooling.preview.Preview
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor
import no.ixvora.chatsdk.chat.presentation.theme.ThemeManager

@Preview
@Composable
fun LoadingComponent() {
    val isDarkTheme = isSystemInDarkTheme()
    val hasUserTheme = ThemeManager.hasUserTheme()
    val hasAPITheme = ThemeManager.hasAPITheme()
    // The fixed light and dark colors apply only when neither theme source is set; if either one
    // is set, the themed background is used.
    val backgroundColor = if (!hasUserTheme && !hasAPITheme) {
        when {
            !isDarkTheme -> { Color.White }
            else -> { Color(color = 0xFF121212) }
        }
    } else {
        ColorKindly.getKindlyColor(ItemColor.ColorBackground)
    }

    // Follows the same rule as the background. For example, a dark system theme with no user or
    // API theme gives a white indicator on the dark background.
    val loadingIndicatorColor = if (!hasUserTheme && !hasAPITheme) {
        when {
            !isDarkTheme -> { Color(0xFF4D4D4D) }
            else -> { Color.White }
        }
    } else {
        // In the themed case the indicator reuses the input text color instead of having a color
        // of its own.
        ColorKindly.getKindlyColor(ItemColor.ColorInputText)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(color = backgroundColor)
            .semantics {
                testTag = "view_loading"
                contentDescription = "Loading"
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(
            modifier = Modifier.semantics {
                testTag = "indicator_loading"
                contentDescription = "Loading indicator"
            },
            color = loadingIndicatorColor
        )
    }
}
