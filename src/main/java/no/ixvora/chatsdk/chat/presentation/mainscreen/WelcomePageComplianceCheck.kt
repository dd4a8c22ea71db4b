/*
 * Chooses between opening the welcome sheet and posting a compliance system message, driven by the
 * session-wide LifecycleVars flags and settings response. When the welcome page was already shown
 * it checks compliance at once and returns; otherwise it polls until settings exist, then opens
 * the sheet or falls back to the same compliance check. It suspends, so callers must run it in a
 * coroutine.
 */
package no.ixvora.chatsdk.chat.presentation.mainscreen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import no.ixvora.chatsdk.chat.KoinServiceLocator
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.domain.cache.CacheSettings
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.WelcomePageDataSDK

/**
 * Body of the effect that runs on MainScreen entry: shows the welcome sheet once settings are
 * loaded, or otherwise adds the compliance system message when compliance applies.
 */
internal suspend fun checkWelcomePageAndCompliance(
    cacheSettings: CacheSettings,
    welcomePageData: MutableState<WelcomePageDataSDK?>,
    showWelcomeSheet: MutableState<Boolean>,
) {
    if (LifecycleVars.hasShownWelcomePage) {
        // ---- Welcome already shown this session. Just check compliance.
        val cs = LifecycleVars.settingsResponse?.settings?.complianceSettings
        // With no cached language the code falls back to "en".
        val lang = cacheSettings.getLanguageCode() ?: "en"
        // Looks up the cached language first, then "en"; for example cached "nb" with only an "en"
        // entry uses "en", and with neither entry ls is null and compliance counts as disabled.
        val ls = cs?.languageSettings?.get(lang) ?: cs?.languageSettings?.get("en")
        val complianceEnabled = ls?.enabled == true
        val complianceRequiresAgreement = ls?.requireAgreement == true
        // A message is added only when compliance is enabled, the banner has not been shown and
        // agreement has not been accepted; when agreement is required, this path adds nothing.
        if (complianceEnabled && !LifecycleVars.hasShownComplianceBanner && !LifecycleVars.hasAcceptedCompliance) {
            if (!complianceRequiresAgreement) {
                KoinServiceLocator.getKoin(MyIsolatedKoinContext).get<ChatViewModel>().addComplianceSystemMessage(false)
            }
        }
        return
    }

    // ---- Poll every 100 ms until settings are loaded.
    while (true) {
        val response = LifecycleVars.settingsResponse
        if (response != null) {
            val welcomePage = response.welcomePage
            // A null type or "NONE" both mean no welcome page; for example type "NONE" gives false
            // and sends control to the compliance branch.
            val hasWelcomePageData = welcomePage?.type != null && welcomePage.type != "NONE"
            Logger.log(
                LogLevelEnum.DEBUG,
                "MainScreen",
                "\uD83D\uDD0D Settings loaded - welcomePageAvailable=$hasWelcomePageData, complianceSettings=${response.settings.complianceSettings != null}",
            )
            Logger.log(
                LogLevelEnum.DEBUG,
                "MainScreen",
                "\uD83D\uDD0D Compliance keys: ${response.settings.complianceSettings?.languageSettings?.keys}",
            )

            // The flag is checked again because it is shared state and can change while this call
            // waits in delay.
            if (!LifecycleVars.hasShownWelcomePage && hasWelcomePageData) {
                // Set before showing the sheet so later entries take the early-return path and the
                // sheet opens only once per LifecycleVars session.
                LifecycleVars.hasShownWelcomePage = true
                welcomePageData.value = welcomePage
                showWelcomeSheet.value = true
                Logger.log(LogLevelEnum.DEBUG, "MainScreen", "\u2705 Showing welcome sheet with data")
            } else {
                // welcome already handled or not available; check compliance
                val cs = response.settings.complianceSettings
                val lang = cacheSettings.getLanguageCode() ?: "en"
                val ls = cs?.languageSettings?.get(lang) ?: cs?.languageSettings?.get("en")
                val complianceEnabled = ls?.enabled == true
                val complianceRequiresAgreement = ls?.requireAgreement == true
                if (complianceEnabled && !LifecycleVars.hasShownComplianceBanner && !LifecycleVars.hasAcceptedCompliance) {
                    if (!complianceRequiresAgreement) {
                        KoinServiceLocator.getKoin(MyIsolatedKoinContext).get<ChatViewModel>().addComplianceSystemMessage(false)
                    }
                }
            }
            return
        }
        // delay is cancellable, so cancelling the calling coroutine stops the polling.
        delay(100)
    }
}
