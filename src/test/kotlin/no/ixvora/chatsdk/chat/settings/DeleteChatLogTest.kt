package no.ixvora.chatsdk.chat.settings

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.ChatTestSupport.stub
import no.ixvora.chatsdk.chat.ChatTestSupport.waitFor
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeleteChatLogTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun deletingTheChatLogAfterItsConfirmationClearsTheChat() {
        val activity = compose.openChatAndMenu("Settings")
        val chat = stub.chat(ChatKindlySDK.shared.session.chatId!!)!!
        compose.waitForNode("Delete chat log")
        compose.onNodeWithText("Delete chat log").performClick()
        compose.waitForNode("Delete this chat's messages?")
        // Messages must exist before the deletion, or the emptiness checked below would prove
        // nothing.
        assertTrue(chat.messages.isNotEmpty())
        compose.onAllNodesWithText("Delete chat log")[2].performClick() // the dialog's confirm button
        waitFor { compose.waitForIdle(); chat.messages.isEmpty() && activity.isFinishing }
        waitFor { ChatKindlySDK.shared.session.messages.value.isEmpty() }
    }
}
