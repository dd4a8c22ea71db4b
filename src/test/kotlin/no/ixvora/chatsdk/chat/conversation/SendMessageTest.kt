/*
 * Checks typed messages end to end. A pushed typing event shows the indicator. A message sent with
 * a new context reaches the stub with that context and gets the bot's reply. After the context is
 * cleared, a blank message is not sent and the next one is. The file also holds helpers used by
 * the other conversation tests.
 */
package no.ixvora.chatsdk.chat.conversation

import android.app.Activity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonObject
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.ChatTestSupport
import no.ixvora.chatsdk.chat.ChatTestSupport.screenTexts
import no.ixvora.chatsdk.chat.ChatTestSupport.stub
import no.ixvora.chatsdk.chat.ChatTestSupport.waitFor
import no.ixvora.chatsdk.chat.ChatTestSupport.waitForText
import no.ixvora.chatsdk.stub.Chat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat the SDK is connected to, as the stand-in keeps it. */
internal fun currentChat(): Chat = stub.chat(ChatKindlySDK.shared.session.chatId!!)!!

/** Ends the chat an earlier test left open (start() keeps it), then starts and opens a new one. */
/** Whether [text] shows more than once on the screen within [ms]. */
internal fun ComposeTestRule.showsTwice(activity: Activity, text: String, ms: Long = 2_000) =
    runCatching { waitFor(ms) { screenTexts(activity).count { it.contains(text) } > 1 } }.isSuccess

/**
 * Lists the text of the stub chat's USER messages in stored order. A message without a message
 * field gives null.
 */
internal fun userTexts(chat: Chat) = chat.messages.filter { it["sender"].asString == "USER" }.map { it["message"]?.asString }

@RunWith(RobolectricTestRunner::class)
class SendMessageTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * onNode needs exactly one node with a set-text action, which here is the chat input. The IME
     * action then sends the text, as a keyboard would.
     */
    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNode(hasSetTextAction()).performImeAction()
    }

    @Test
    fun aTypedMessageReachesTheServiceWithItsContextAndTheBotsReplyShows() {
        val activity = ChatTestSupport.startChat().get()
        compose.waitForText(activity, "a stand-in for the real chat service")
        val chat = currentChat()

        // the service says the bot is typing: the indicator shows
        stub.pusher.publish("private-chatbubble-${chat.token}", "bot_started_typing", JsonObject().apply { addProperty("TTL", 30) })
        waitFor { runCatching { compose.onNodeWithContentDescription("Bot is typing").assertExists() }.isSuccess }

        // Set before sending, so the stub's chat context records topic as billing.
        ChatKindlySDK.setNewContext(mapOf("topic" to "billing"))
        send("hello there")
        compose.waitForText(activity, "hello there")
        compose.waitForText(activity, "Hello again! Ask me for a video")
        // The greeting is a bot message, so this is the only user message stored so far.
        assertEquals(listOf("hello there"), userTexts(chat))
        assertEquals("billing", chat.context["topic"])
        // the reply's bot_stopped_typing took the indicator away
        waitFor { runCatching { compose.onNodeWithContentDescription("Bot is typing").assertDoesNotExist() }.isSuccess }

        ChatKindlySDK.clearNewContext()
        // Clearing the stub's copy as well lets the isEmpty check below show that the next message
        // carried no context.
        chat.context.clear()
        // A whitespace-only message never reaches the stub, as the user text list below shows.
        send("   ")
        send("help")
        compose.waitForText(activity, "Pick one:")
        assertEquals(listOf("hello there", "help"), userTexts(chat))
        assertTrue(chat.context.isEmpty())
    }
}
