/*
 * Runs a human handover against the stub from start to end. A button asks for an agent, the status
 * bar moves from queued to active, the agent answers typed text, and the user ends the handover
 * through a confirm button. A second request, made while the stub delays its agent, is left from
 * the queue. That must report onConnectionFailure once while onConnectionSuccess stays at one.
 * Status is read from test tags in the unmerged tree.
 */
package no.ixvora.chatsdk.chat.conversation

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.ChatTestSupport
import no.ixvora.chatsdk.chat.ChatTestSupport.waitFor
import no.ixvora.chatsdk.chat.ChatTestSupport.waitForText
import no.ixvora.chatsdk.chat.common.CallbackHandover
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class HandoverTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * assertExists throws when no node has the tag, and runCatching turns that into a Boolean that
     * waitFor can poll.
     */
    private fun shows(tag: String) = runCatching { compose.onNodeWithTag(tag, useUnmergedTree = true).assertExists() }.isSuccess

    @Test
    fun theChatQueuesForAnAgentWhoAnswersUntilTheUserEndsIt() {
        // No end-handover text in the settings: the confirm button falls back to its bundled label
        ChatTestSupport.stub.data.getAsJsonObject("bots").getAsJsonObject("stub-bot")
            .add("settings_document", JsonParser.parseString("""{"text": {"user_end_handover_button_text": null}}"""))
        val activity = ChatTestSupport.startChat().get()
        compose.waitForText(activity, "a stand-in for the real chat service")
        val chat = currentChat()
        val heard = AtomicInteger()
        val connected = AtomicInteger()
        val failed = AtomicInteger()
        ChatKindlySDK.callHandover(object : CallbackHandover {
            override fun callHandover() { heard.incrementAndGet() }
            override fun onConnectionSuccess() { connected.incrementAndGet() }
            override fun onConnectionFailure() { failed.incrementAndGet() }
        })

        compose.onNodeWithText("Talk to a human").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText(activity, "I'm passing you to a human")
        waitFor { shows("handover_status_queued") }
        // Only checks that callHandover was heard at least once.
        assertTrue(heard.get() > 0)

        waitFor { shows("handover_status_active") }
        // Exactly one success callback is expected once the agent is active.
        waitFor { connected.get() == 1 }
        compose.waitForText(activity, "Hi, I'm Kari (agent)")
        compose.onNode(hasSetTextAction()).performTextInput("my bill")
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.waitForText(activity, "Kari (agent) here: I read \"my bill\"")

        compose.onNodeWithTag("button_handover_action").performClick()
        // The second argument searches the unmerged tree, where the label text is a descendant of
        // the tagged confirm button.
        compose.onNode(hasTestTag("button_end_handover_confirm") and hasAnyDescendant(hasText("End human chat")), true).assertExists()
        compose.onNodeWithTag("button_end_handover_confirm", useUnmergedTree = true).performClick()
        compose.waitForText(activity, "The chat with Kari (agent) has ended")
        waitFor { !shows("handover_status_active") }
        // The stub's chat must no longer be taken over once the user ends the handover.
        assertFalse(chat.takenOver)

        // A second request, left from the queue before an agent can take it, fails
        ChatTestSupport.stub.data.getAsJsonObject("handover").addProperty("delay_ms", 60_000)
        // With the agent delayed by 60 s, the request stays queued long enough for the user to
        // leave it.
        compose.onNode(hasSetTextAction()).performTextInput("human")
        compose.onNode(hasSetTextAction()).performImeAction()
        // Typing "human" first draws a confirm question from the bot, and the handover starts only
        // after "Yes, please".
        compose.waitForText(activity, "Do you want to talk to a human?")
        compose.onNodeWithText("Yes, please").performSemanticsAction(SemanticsActions.OnClick)
        waitFor { shows("handover_status_queued") }
        compose.onNodeWithTag("button_handover_action").performClick()
        compose.mainClock.advanceTimeBy(5_000) // the bar leaves the queue once its countdown ends
        compose.waitForText(activity, "You left the queue")
        waitFor { failed.get() == 1 }
        // The success count is still one, because the left request reported only a failure.
        assertEquals(1, connected.get())
    }
}
