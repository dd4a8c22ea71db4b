/*
 * Checks that the stub-bot-quiet greeting, which hides the input, still shows its text and button
 * while the message input goes away.
 */
package no.ixvora.chatsdk.chat.conversation

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import no.ixvora.chatsdk.chat.ChatTestSupport
import no.ixvora.chatsdk.chat.ChatTestSupport.waitFor
import no.ixvora.chatsdk.chat.ChatTestSupport.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HideInputTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aGreetingThatHidesTheInputLeavesOnlyItsButtons() {
        val activity = ChatTestSupport.startChat("stub-bot-quiet").get()
        compose.waitForText(activity, "Please pick one of the buttons.")
        compose.waitForText(activity, "What can you do?")
        // Absence is polled with waitFor, because assertDoesNotExist on its own checks only the
        // current state of the screen.
        waitFor { runCatching { compose.onNodeWithContentDescription("Message input").assertDoesNotExist() }.isSuccess }
    }
}
