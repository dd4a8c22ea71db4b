package no.ixvora.chatsdk.chat.settings

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.ChatTestSupport.stub
import no.ixvora.chatsdk.chat.ChatTestSupport.waitFor
import no.ixvora.chatsdk.chat.ChatTestSupport.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartOverTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startingOverResetsTheChatAndConnectsAgainWithANewGreeting() {
        val activity = compose.openChatAndMenu("Settings")
        val firstChatId = ChatKindlySDK.shared.session.chatId!!
        compose.waitForNode("Start over")
        compose.onNodeWithText("Start over").performClick()
        // the chat connects again 200 ms after Pusher is disconnected
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); compose.waitForIdle(); ChatKindlySDK.shared.session.chatId.let { it != null && it != firstChatId } }
        val chat = stub.chat(ChatKindlySDK.shared.session.chatId!!)!!
        waitFor { chat.messages.isNotEmpty() }
        compose.waitForText(activity, "a stand-in for the real chat service")
        compose.waitForNode("Write a message")
        // Only the new chat's greeting is listed; nothing is carried over from the first chat.
        assertEquals(1, ChatKindlySDK.shared.session.messages.value.size)
    }
}
