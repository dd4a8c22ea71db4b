/*
 * Three classes, each in a sandbox of its own so the SDK starts fresh. EventsTest collects the
 * SDK's events and state flows while chatting, then checks message, button-click, load and UI
 * events and a fully connected state. AuthTokenTest's callback gives a token that expires after 10
 * s, then one lasting an hour, and checks that the second one reaches the stub.
 * FailingAuthCallbackTest shows that a callback failing at once still lets messages flow, with no
 * authorization recorded.
 */
package no.ixvora.chatsdk.chat.host

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.ChatTestSupport
import no.ixvora.chatsdk.chat.ChatTestSupport.waitFor
import no.ixvora.chatsdk.chat.ChatTestSupport.waitForText
import no.ixvora.chatsdk.chat.models.KindlyEvent
import no.ixvora.chatsdk.chat.models.KindlyEventDetail
import no.ixvora.chatsdk.chat.models.KindlyEventMessageSender
import no.ixvora.chatsdk.chat.models.KindlyEventState
import no.ixvora.chatsdk.chat.models.KindlyEventType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config as RobolectricConfig
import java.util.concurrent.CopyOnWriteArrayList

/** Events and state from a fresh start, in a sandbox of its own (the SDK stays started within one). */
@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(instrumentedPackages = ["no.ixvora.chatsdk.chat.host.events"])
class EventsTest : HostTestBase() {
    @Test
    fun eventsTellLoadMessagesButtonClicksAndUiAndStateFollowsTheChat() {
        // The lists are copy-on-write because the collectors append from IO threads while the test
        // thread reads them.
        val events = CopyOnWriteArrayList<KindlyEvent>()
        val states = CopyOnWriteArrayList<KindlyEventState>()
        val activity = ChatTestSupport.startChat().get()
        CoroutineScope(Dispatchers.IO).launch { ChatKindlySDK.events.collect { events += it } }
        CoroutineScope(Dispatchers.IO).launch { ChatKindlySDK.state.collect { states += it } }
        compose.waitForText(activity, "a stand-in for the real chat service")
        send("hello")
        // Keeps only message events and takes the sender of each new message.
        fun senders() = events.mapNotNull { (it.detail as? KindlyEventDetail.Message)?.newMessage?.sender }
        // The bot's reply must arrive before its "What can you do?" button can be clicked.
        waitFor { KindlyEventMessageSender.BOT in senders() }
        val clicks = chat().buttonClicks.size
        compose.onAllNodesWithText("What can you do?").onLast().performClick()
        waitFor { chat().buttonClicks.size > clicks }

        // The click event may arrive after the stub has already recorded the click.
        waitFor { events.any { it.type == KindlyEventType.BUTTON_CLICK } }
        assertTrue(KindlyEventMessageSender.USER in senders())
        assertTrue(events.any { it.type == KindlyEventType.LOAD })
        assertTrue(events.any { it.type == KindlyEventType.UI })
        // At least one emitted state must show the SDK started, the chat displayed and the session
        // connected, all at once.
        waitFor { states.any { it.isStarted && it.isChatDisplayed && it.isConnected } }
    }
}

/** start with an authTokenCallback, in a sandbox of its own where the SDK starts fresh with it. */
@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(instrumentedPackages = ["no.ixvora.chatsdk.chat.host.auth"])
class AuthTokenTest : HostTestBase() {
    @Test
    fun authTokenIsSentAfterConnectAndRefreshedNearExpiry() {
        val tokens = CopyOnWriteArrayList<String>()
        // Builds three dot-separated parts. The middle one is the JSON {"exp":…}, Base64-encoded
        // URL-safe with no padding or line wrap, and the last is the literal "sig".
        fun jwt(expSeconds: Long) = "e30." + android.util.Base64.encodeToString("{\"exp\":$expSeconds}".toByteArray(),
            android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING) + ".sig"
        // The first call gives a token expiring 10 s from now, and every later call one expiring
        // in 3600 s. At 1000 s, for example, the first exp is 1010 and the next is 4600.
        openWithAuth { _ -> CompletableDeferred(jwt(System.currentTimeMillis() / 1000 + if (tokens.isEmpty()) 10 else 3600).also { tokens += it }) }
        // The refreshed second token must be the authorization the stub last received.
        waitFor { tokens.size >= 2 && chat().authorization == tokens[1] }
        // Exactly two tokens means the one-hour token was not refreshed again during the test.
        assertEquals(2, tokens.size)
    }
}

/** A failing authTokenCallback, in a sandbox of its own where the SDK starts fresh with it. */
@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(instrumentedPackages = ["no.ixvora.chatsdk.chat.host.failingauth"])
class FailingAuthCallbackTest : HostTestBase() {
    @Test
    fun aFailingAuthTokenCallbackLeavesTheChatWorkingUnauthenticated() {
        // The deferred has already failed when the SDK awaits it.
        val activity = openWithAuth { _ -> CompletableDeferred<String>().apply { completeExceptionally(IllegalStateException("no user")) } }
        ChatKindlySDK.sendMessage("hello")
        compose.waitForText(activity, "Hello again!")
        // After the failed callback, no authorization reached the stub.
        assertEquals(null, chat().authorization)
    }
}
