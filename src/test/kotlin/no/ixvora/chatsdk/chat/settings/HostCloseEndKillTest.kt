package no.ixvora.chatsdk.chat.settings

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.models.KindlyEventState
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.ChatTestSupport
import no.ixvora.chatsdk.chat.ChatTestSupport.stub
import no.ixvora.chatsdk.chat.ChatTestSupport.waitFor
import no.ixvora.chatsdk.chat.ChatTestSupport.waitForText
import no.ixvora.chatsdk.chat.presentation.ChatSDKActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HostCloseEndKillTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Written from the collector coroutine and read on the test thread, hence a copy-on-write
     * list. last() needs at least one state collected.
     */
    private val states = java.util.concurrent.CopyOnWriteArrayList<KindlyEventState>()

    /**
     * The greeting's text shows the chat connected, so the session's chat id is set when it is
     * read.
     */
    private fun greeted(activity: ChatSDKActivity): String {
        compose.waitForText(activity, "a stand-in for the real chat service")
        return ChatKindlySDK.shared.session.chatId!!
    }

    private fun relaunch(): ChatSDKActivity {
        ChatKindlySDK.launchChat(ChatTestSupport.app)
        // launchChat only asks for an activity start. Robolectric records the intent, and building
        // the activity from it runs the launch as a device would.
        return Robolectric.buildActivity(ChatSDKActivity::class.java, shadowOf(ChatTestSupport.app).nextStartedActivity).setup().get()
    }

    private fun closedBy(activity: ChatSDKActivity, action: () -> Unit) {
        action()
        // Idling the main looper in 50 ms steps runs the posted and delayed work that finishes the
        // activity.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); activity.isFinishing }
        // Only the latest state counts, not any earlier one.
        waitFor { !states.last().isChatDisplayed }
    }

    /**
     * publish returns how many sockets got the event, so ping serves only as a probe that counts
     * listeners on the chat's channel.
     */
    private fun sockets(chatId: String) = stub.pusher.publish("private-chatbubble-${stub.chat(chatId)!!.token}", "ping", JsonObject())
    private fun channelJoined(chatId: String) = waitFor { sockets(chatId) > 0 }
    private fun channelLeft(chatId: String) = waitFor { sockets(chatId) == 0 }

    @Test
    fun closeEndChatAndKillFromTheHostFinishTheChatAndALaterLaunchStartsANewOne() {
        var activity = ChatTestSupport.startChat().get()
        // Unconfined starts collecting at once on the calling thread, so states from the first
        // emission on are recorded.
        CoroutineScope(Dispatchers.Unconfined).launch { ChatKindlySDK.state.collect { states += it } }
        val first = greeted(activity)
        channelJoined(first)
        closedBy(activity, ChatKindlySDK::close)

        activity = relaunch()
        // close keeps the session, so the relaunched activity shows the same chat.
        assertEquals(first, greeted(activity))
        closedBy(activity, ChatKindlySDK::endChat)
        channelLeft(first)

        activity = relaunch()
        val second = greeted(activity)
        assertNotEquals(first, second)
        channelJoined(second)
        closedBy(activity, ChatKindlySDK::kill)
        channelLeft(second)

        // kill ends the SDK too: the host starts it again before the next launchChat
        ChatKindlySDK.start(ChatTestSupport.app, "stub-bot")
        activity = relaunch()
        assertNotEquals(second, greeted(activity))
    }
}
