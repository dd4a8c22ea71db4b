/*
 * Shows a full-screen dimmed overlay with a bottom card asking the user for compliance consent.
 * Colors come from the theme, and the text comes from the compliance settings held in
 * LifecycleVars, picked by the cached language code. On accept, the banner updates LifecycleVars
 * flags, asks the ChatViewModel from the isolated Koin context to add a system message, and then
 * calls the caller's onAccept.
 */
package no.ixvora.chatsdk.chat.presentation.compliancebanner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.domain.cache.CacheSettings
import no.ixvora.chatsdk.chat.getKoin
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ColorUtils
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars

@Composable
fun ComplianceBanner(
    onAccept: () -> Unit,
    modifier: Modifier = Modifier
) {
    val primaryColor = ColorKindly.getKindlyColor(ItemColor.ColorBackground)
    // The card background is a shade derived from the themed background color, and the text color
    // is then chosen to read well against that shade.
    val backgroundColor = ColorUtils.generateSubtleShade(primaryColor)
    val contentColor = ColorUtils.readableTextColor(backgroundColor)

    val cacheSettings: CacheSettings = MyIsolatedKoinContext.getKoin().get()
    // A null language code from the cache falls back to "en".
    val locale = cacheSettings.getLanguageCode() ?: "en"

    val settingsResponse = LifecycleVars.settingsResponse
    val complianceSettings = settingsResponse?.settings?.complianceSettings
    // Fall back to English when the current language has no settings
    val langSettings = complianceSettings?.languageSettings?.let {
        // With locale "nb" and no "nb" key, the "en" entry is used instead. If neither key exists,
        // or there are no compliance settings at all, null reaches ComplianceContentView.
        it[locale] ?: it["en"]
    }

    // Filling the whole screen lets the translucent backdrop cover the chat, and BottomCenter pins
    // the card to the bottom edge, which is why only its top corners are rounded.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f)) // Semi-transparent backdrop
            .semantics {
                testTag = "compliance_banner"
                contentDescription = "Compliance and privacy consent banner"
            },
        contentAlignment = Alignment.BottomCenter
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .semantics {
                    testTag = "compliance_card"
                    contentDescription = "Compliance consent form"
                },
            shape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp),
            backgroundColor = backgroundColor,
            elevation = 8.dp
        ) {
            // The flags are set before the system message is added and before the caller's
            // onAccept runs, so the caller already sees the updated LifecycleVars state.
            ComplianceContentView(
                languageSettings = langSettings,
                currentLanguageCode = locale,
                textColor = contentColor,
                onAccept = {
                    LifecycleVars.hasShownComplianceBanner = true
                    LifecycleVars.hasAcceptedCompliance = true

                    val chatVM = MyIsolatedKoinContext.getKoin().get<ChatViewModel>()
                    chatVM.addComplianceSystemMessage(true)

                    onAccept()
                },
                modifier = Modifier.padding(24.dp)
            )
        }
    }
}
