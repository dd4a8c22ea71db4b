/*
 * Checks both kinds of bot button. A link button asks the host's shouldHandleLink and, when
 * allowed, starts an ACTION_VIEW intent. A quick reply posts its click to the service. The host
 * interface records every press, and a collector on ChatKindlySDK.events records ButtonClick
 * events.
 */
package no.ixvora.chatsdk.chat.conversation

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.ChatTestSupport
import no.ixvora.chatsdk.chat.ChatTestSupport.waitFor
import no.ixvora.chatsdk.chat.ChatTestSupport.waitForText
import no.ixvora.chatsdk.chat.common.KindlySDKInteraction
import no.ixvora.chatsdk.chat.domain.entites.ButtonChat
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.models.KindlyEventDetail
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class BotButtonsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun buttonsPostTheirClickOrOpenTheLinkTheHostLetsThrough() {
        val activity = ChatTestSupport.startChat().get()
        compose.waitForText(activity, "a stand-in for the real chat service")
        val chat = currentChat()
        val pressed = CopyOnWriteArrayList<String>()
        val asked = CopyOnWriteArrayList<String>()
        // Set after the greeting shows, so only the presses below are recorded. It is reset to
        // null at the end, so later tests run without a host interface.
        ChatKindlySDK.`interface` = object : KindlySDKInteraction {
            override fun didPressButton(chatButton: ButtonChat, chatLog: List<MessageChat>) { pressed += chatButton.label }
            override fun shouldHandleLink(url: String): Boolean { asked += url; return true }
        }
        val clicked = CopyOnWriteArrayList<String>()
        val scope = CoroutineScope(Dispatchers.Default)
        // The collector runs on Dispatchers.Default. That is why the list is a
        // CopyOnWriteArrayList and why the event is awaited with waitFor instead of asserted at
        // once.
        scope.launch { ChatKindlySDK.events.collect { (it.detail as? KindlyEventDetail.ButtonClick)?.let { c -> clicked += c.button.label } } }

        compose.onNodeWithText("Open the SDK's page").performSemanticsAction(SemanticsActions.OnClick)
        // shouldHandleLink returns true, and the opened link is checked through the activity's
        // next started intent.
        assertEquals(listOf("https://example.org/chat-sdk"), asked)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/chat-sdk", opened.dataString)

        compose.onNodeWithText("What can you do?").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText(activity, "Pick one:")
        // Only the quick reply appears among the service's button clicks, so the link button
        // posted nothing.
        assertEquals(listOf("quick_reply"), chat.buttonClicks.map { it["button_type"].asString })

        // The host callback fires for both buttons, in the order they were pressed.
        assertEquals(listOf("Open the SDK's page", "What can you do?"), pressed)
        waitFor { clicked.contains("What can you do?") }
        scope.cancel()
        ChatKindlySDK.`interface` = null
    }
}
