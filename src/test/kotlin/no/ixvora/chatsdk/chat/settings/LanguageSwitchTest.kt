package no.ixvora.chatsdk.chat.settings

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.ChatTestSupport.stub
import no.ixvora.chatsdk.chat.ChatTestSupport.waitFor
import no.ixvora.chatsdk.chat.presentation.configurations.ItemLanguage
import no.ixvora.chatsdk.chat.presentation.configurations.LanguageConfigs
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LanguageSwitchTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The translated title of the settings item shows the texts were reloaded, for example
     * Innstillinger for nb and Settings for en.
     */
    private fun settingsReloadedIn(settingsText: String) =
        waitFor { LanguageConfigs.getLanguage(ItemLanguage.ChatSettings) == settingsText }

    @Test
    fun theLanguageScreenAndTheHostSwitchTheLanguageAndAnUnknownCodeChangesNothing() {
        val activity = compose.openChatAndMenu("Settings")
        val chat = stub.chat(ChatKindlySDK.shared.session.chatId!!)!!
        compose.waitForNode("Change language")
        compose.onNodeWithText("Change language").performClick()
        compose.waitForNode("Norsk bokmål")
        compose.onNodeWithText("Norsk bokmål").performClick()
        compose.onNodeWithText("OK").performClick()
        waitFor { chat.language == "nb" }
        settingsReloadedIn("Innstillinger")
        compose.mainClock.advanceTimeBy(600) // the language screen goes back to the chat after 500 ms
        // The input's hint in nb shows the chat screen is back and translated.
        compose.waitForNode("Skriv en melding")
        compose.onNodeWithContentDescription("More Options").performClick()
        compose.waitForNode("Innstillinger")
        compose.onNodeWithText("Innstillinger").performClick()
        compose.waitForNode("Start på nytt")

        ChatKindlySDK.setLanguage("en")
        waitFor { chat.language == "en" }
        settingsReloadedIn("Settings")
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForNode("Write a message")

        ChatKindlySDK.setLanguage("xx")
        waitFor { ShadowLog.getLogs().any { it.msg.contains("failed to switch language") } }
        assertEquals("en", chat.language)
        assertEquals("Settings", LanguageConfigs.getLanguage(ItemLanguage.ChatSettings))
    }
}
