/*
 * Checks the feedback sheet that opens when a chat is ended from the menu. The rating, chosen
 * buttons and free text each update the one feedback record in the stub, and closing the sheet
 * sends nothing. Both test classes start from chatEndedFromTheMenu, which returns the stub's chat
 * so they can read its feedback list.
 */
package no.ixvora.chatsdk.chat.feedback

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.ChatTestSupport
import no.ixvora.chatsdk.chat.ChatTestSupport.stub
import no.ixvora.chatsdk.chat.ChatTestSupport.waitFor
import no.ixvora.chatsdk.chat.ChatTestSupport.waitForText
import no.ixvora.chatsdk.chat.settings.waitForNode
import no.ixvora.chatsdk.stub.Chat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the chat, exchanges messages (the feedback sheet needs three), and ends the chat from the menu. */
private fun ComposeTestRule.chatEndedFromTheMenu(): Chat {
    val activity = ChatTestSupport.startChat().get()
    waitForText(activity, "a stand-in for the real chat service")
    listOf("hello", "help").forEach { onNode(hasSetTextAction()).performTextInput(it); onNode(hasSetTextAction()).performImeAction() }
    // Polls the SDK session's message count, not the screen, before opening the menu.
    waitFor { ChatKindlySDK.shared.session.messages.value.size >= 3 }
    onNodeWithContentDescription("More Options").performClick()
    onNodeWithText("End chat").performClick()
    // Both the question and its Next button must show before returning, so each test starts on the
    // first step.
    listOf("How was it?", "Next").forEach { waitForNode(it) }
    return stub.chat(ChatKindlySDK.shared.session.chatId!!)!!
}

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun endingTheChatOpensTheFeedbackSheetAndEachStepIsPostedToTheSameFeedback() {
        val chat = compose.chatEndedFromTheMenu()

        // The tag emoji_item_2 is expected to post rating "3", as asserted below.
        compose.onNodeWithTag("emoji_item_2").performClick()
        compose.onNodeWithText("Next").performClick()
        waitFor { chat.feedback.isNotEmpty() }
        // single() also checks that the first step created exactly one feedback record.
        assertEquals("3", chat.feedback.single()["rating"].asString)

        compose.waitForNode("Fast answers")
        compose.onNodeWithText("Fast answers").performClick()
        compose.mainClock.advanceTimeBy(2_000) // the Next button rests for 2 s after a click
        compose.onNodeWithText("Next").performClick()
        // The record already exists from the rating step, so the wait is for a non-empty
        // buttons_chosen array.
        waitFor { chat.feedback.any { it.has("buttons_chosen") && it["buttons_chosen"].asJsonArray.size() > 0 } }

        compose.waitForNode("Anything else?")
        compose.onNodeWithContentDescription("Enter your feedback").performTextInput("Quick and right")
        compose.mainClock.advanceTimeBy(2_000)
        compose.onNodeWithText("Send").performClick()
        waitFor { chat.feedback.any { it.has("freeform_text") && !it["freeform_text"].isJsonNull } }
        compose.waitForNode("Thank you for your feedback!")

        // each step updates the feedback the first step made
        val feedback = chat.feedback.single()
        // The chosen button, the free text and the first step's rating all sit on the one record.
        assertEquals("Fast answers", feedback["buttons_chosen"].asJsonArray.single().asString)
        assertEquals("Quick and right", feedback["freeform_text"].asString)
        assertEquals("3", feedback["rating"].asString)
    }
}

@RunWith(RobolectricTestRunner::class)
class FeedbackDismissedTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun dismissingTheFeedbackSheetSendsNothing() {
        val chat = compose.chatEndedFromTheMenu()
        compose.onNodeWithContentDescription("Close feedback form").performClick()
        waitFor { runCatching { compose.onNodeWithText("How was it?").assertDoesNotExist() }.isSuccess }
        // The short pause gives any late post time to reach the stub before the empty check. If
        // the check fails, its message prints the feedback list.
        Thread.sleep(300)
        assertTrue(chat.feedback.toString(), chat.feedback.isEmpty())
    }
}
