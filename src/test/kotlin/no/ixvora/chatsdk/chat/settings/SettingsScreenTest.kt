/*
 * Holds the helpers the settings tests share, opening the chat's menu and waiting for a text node.
 * It also checks that the settings screen lists its items and the SDK version, and that back
 * returns to the chat.
 */
package no.ixvora.chatsdk.chat.settings

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import no.ixvora.chatsdk.chat.ChatTestSupport
import no.ixvora.chatsdk.chat.ChatTestSupport.waitFor
import no.ixvora.chatsdk.chat.ChatTestSupport.waitForText
import no.ixvora.chatsdk.chat.core.KindlyUtils
import no.ixvora.chatsdk.chat.presentation.ChatSDKActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the chat, waits for the greeting and opens the chat's menu entry [item]. */
internal fun ComposeTestRule.openChatAndMenu(item: String): ChatSDKActivity {
    // The menu is opened only once the greeting shows, that is after connect. Callers get the
    // activity so they can press back or check whether it is finishing.
    val activity = ChatTestSupport.startChat().get()
    waitForText(activity, "a stand-in for the real chat service")
    onNodeWithContentDescription("More Options").performClick()
    onNodeWithText(item).performClick()
    return activity
}

/**
 * Matches the whole text exactly. The failed assertion is caught rather than thrown, so the check
 * can be repeated until the node exists.
 */
internal fun ComposeTestRule.waitForNode(text: String) =
    waitFor { runCatching { onNodeWithText(text).assertExists() }.isSuccess }

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun settingsOpenFromTheMenuWithTheirItemsAndTheSdkVersion() {
        compose.openChatAndMenu("Settings")
        listOf("Change language", "Start over", "Delete chat log", "Download chat", "v${KindlyUtils.getSDKVersion()}")
            .forEach { compose.waitForNode(it); compose.onNodeWithText(it).assertIsDisplayed() }
        compose.onNodeWithContentDescription("Chat title: Settings").assertIsDisplayed()
        compose.onNodeWithContentDescription("Navigate back").performClick()
        // Both parts are checked together: Start over must be gone and a text field must be shown.
        // Together they show that back reached the chat screen.
        waitFor { runCatching { compose.onNodeWithText("Start over").assertDoesNotExist(); compose.onNode(hasSetTextAction()).assertIsDisplayed() }.isSuccess }
    }
}
