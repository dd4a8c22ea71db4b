/*
 * Checks that opening the chat shows the greeting, one of its button labels and the message input.
 */
package no.ixvora.chatsdk.chat

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.assertIsDisplayed
import no.ixvora.chatsdk.chat.ChatTestSupport.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpenChatTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun greetingShowsWithItsButtonsAndTheInputField() {
        val activity = ChatTestSupport.startChat().get()
        // The greeting comes from the stub asynchronously, so the test waits for it before looking
        // for the button.
        compose.waitForText(activity, "a stand-in for the real chat service")
        compose.waitForText(activity, "What can you do?")
        compose.onNodeWithContentDescription("Message input").assertIsDisplayed()
    }
}
