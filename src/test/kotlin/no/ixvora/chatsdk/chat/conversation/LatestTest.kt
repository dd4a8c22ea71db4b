/*
 * Checks that reopening an open chat fetches a message the service stored without pushing it.
 * Neither that message nor the greeting may then show twice.
 */
package no.ixvora.chatsdk.chat.conversation

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.ChatTestSupport
import no.ixvora.chatsdk.chat.ChatTestSupport.stub
import no.ixvora.chatsdk.chat.ChatTestSupport.waitForText
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LatestTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun reopenedChatFetchesLatestAndShowsWhatItMissedOnce() {
        val activity = ChatTestSupport.startChat().get()
        compose.waitForText(activity, "a stand-in for the real chat service")
        val chat = currentChat()
        // the service stores a message without pushing it: only latest can bring it
        stub.bot.store(chat, stub.bot.dialogue(chat, "thanks").first())

        // The first relaunch brings the stored reply. The second relaunch checks that fetching
        // again does not add a duplicate.
        ChatKindlySDK.launchChat(ChatTestSupport.app)
        compose.waitForText(activity, "You're welcome!")
        ChatKindlySDK.launchChat(ChatTestSupport.app)
        assertFalse(compose.showsTwice(activity, "You're welcome!"))
        // With 0 ms the screen is checked once. waitFor runs the condition before its deadline
        // check, so a false result fails at once.
        assertFalse(compose.showsTwice(activity, "a stand-in for the real chat service", 0))
    }
}
