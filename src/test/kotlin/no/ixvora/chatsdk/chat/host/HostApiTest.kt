package no.ixvora.chatsdk.chat.host

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.ChatTestSupport
import no.ixvora.chatsdk.chat.ChatTestSupport.waitFor
import no.ixvora.chatsdk.chat.ChatTestSupport.waitForText
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.models.KindlyEvent
import no.ixvora.chatsdk.chat.models.KindlyEventDetail
import no.ixvora.chatsdk.chat.models.KindlyEventMessageSender
import no.ixvora.chatsdk.chat.models.KindlyEventState
import no.ixvora.chatsdk.chat.models.KindlyEventType
import no.ixvora.chatsdk.chat.presentation.theme.CustomKindlyTheme
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor
import no.ixvora.chatsdk.chat.presentation.theme.ThemeManager
import no.ixvora.chatsdk.chat.sdk.data.store.LocalDataStore
import no.ixvora.chatsdk.chat.sdk.domain.KindlyConnectionState
import no.ixvora.chatsdk.stub.Chat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/** The host app's API: theme, events and state, input field, push token and pushes, user auth. */
@RunWith(RobolectricTestRunner::class)
class HostApiTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Opens the chat (the SDK stays started across tests, so its greeting may be scrolled away). */
    private fun open() = ChatTestSupport.startChat().get().also {
        waitFor { ChatKindlySDK.shared.session.connectionState.value == KindlyConnectionState.CONNECTED }
        compose.waitForText(it, "Stand-in Bot")
    }
    private fun chat(): Chat = ChatTestSupport.stub.chatByToken(ChatKindlySDK.shared.session.kindlyToken)!!
    private fun color(item: ItemColor) = ThemeManager.themeState.value[item]

    @Test
    fun customThemeRecoloursTheChatOverTheSettingsStyleAndClearReturnsToIt() {
        open()
        waitFor { color(ItemColor.ColorHeaderBackground) == Color(0xFF0B5FFF) }

        ChatKindlySDK.setCustomTheme(headerBackground = Color.Red, botMessageBackground = Color.Green,
            buttonBackground = Color.Yellow, inputBackground = Color.Cyan)
        assertEquals(listOf(Color.Red, Color.Green, Color.Yellow, Color.Cyan, Color(0xFFFFFFFF)),
            listOf(ItemColor.ColorHeaderBackground, ItemColor.ColorBotMessageBackground, ItemColor.ColorButtonBackground,
                ItemColor.ColorInputBackground, ItemColor.ColorHeaderText).map(::color))
        ChatKindlySDK.setCustomTheme(CustomKindlyTheme(userMessageBackground = Color.Magenta))
        assertEquals(Color.Magenta, color(ItemColor.ColorUserMessageBackground))
        assertEquals(Color(0xFF0B5FFF), color(ItemColor.ColorHeaderBackground))

        ChatKindlySDK.clearCustomTheme()
        assertEquals(Color(0xFF0B5FFF), color(ItemColor.ColorUserMessageBackground))
        compose.onNodeWithContentDescription("Message input").assertIsDisplayed()
    }

    @Test
    fun eventsTellLoadMessagesButtonClicksAndUiAndStateFollowsTheChat() {
        val events = CopyOnWriteArrayList<KindlyEvent>()
        val states = CopyOnWriteArrayList<KindlyEventState>()
        ChatKindlySDK.kill() // a new start and chat, whose LOAD the events' replay still holds
        val activity = ChatTestSupport.startChat().get()
        CoroutineScope(Dispatchers.IO).launch { ChatKindlySDK.events.collect { events += it } }
        CoroutineScope(Dispatchers.IO).launch { ChatKindlySDK.state.collect { states += it } }
        compose.waitForText(activity, "a stand-in for the real chat service")
        send("hello")
        fun senders() = events.mapNotNull { (it.detail as? KindlyEventDetail.Message)?.newMessage?.sender }
        waitFor { KindlyEventMessageSender.BOT in senders() }
        compose.onAllNodesWithText("What can you do?").onLast().performClick()
        val clicks = chat().buttonClicks.size
        waitFor { chat().buttonClicks.size > clicks }

        waitFor { events.any { it.type == KindlyEventType.BUTTON_CLICK } }
        assertTrue(KindlyEventMessageSender.USER in senders())
        assertTrue(events.any { it.type == KindlyEventType.LOAD })
        assertTrue(events.any { it.type == KindlyEventType.UI })
        waitFor { states.any { it.isStarted && it.isChatDisplayed && it.isConnected } }
    }

    @Test
    fun inputFieldHidesAndShowsAndTheGettersAgree() {
        open()
        ChatKindlySDK.setInputFieldHidden(true)
        waitFor { compose.onAllNodesWithContentDescriptionCount("Message input") == 0 }
        assertTrue(ChatKindlySDK.isInputFieldHidden())
        assertTrue(runBlocking { ChatKindlySDK.getInputFieldHidden().first() })
        ChatKindlySDK.setInputFieldHidden(false)
        waitFor { compose.onAllNodesWithContentDescriptionCount("Message input") == 1 }
        assertFalse(ChatKindlySDK.isInputFieldHidden())
    }

    @Test
    fun notificationTokenIsUploadedOnceConnectedAndTheKeyIsStored() {
        open()
        ChatKindlySDK.saveNotificationToken("fcm-token-host")
        waitFor { chat().notificationTokens.any { it.get("notification_token").asString == "fcm-token-host" } }
        val store = MyIsolatedKoinContext.koin.get<LocalDataStore>()
        waitFor { store.encryptionKey == chat().encryptionKey && store.encryptionIV == chat().encryptionIv }
    }

    @Test
    fun kindlyPushIsDecryptedAndPostedOnTheSdkChannelAndItsTapOpensTheChat() {
        open()
        ChatKindlySDK.saveNotificationToken("fcm-token-push")
        val store = MyIsolatedKoinContext.koin.get<LocalDataStore>()
        waitFor { chat().encryptionKey != null && store.encryptionIV == chat().encryptionIv }
        val pushes = chat().pushes.size
        send("hello")
        waitFor { chat().pushes.size > pushes }
        val push = push(chat().id)
        ChatKindlySDK.close()
        waitFor { !ChatKindlySDK.shared.session.isChatDisplayed }
        shadowOf(ChatTestSupport.app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(ChatTestSupport.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        assertFalse(ChatKindlySDK.isKindlyNotification(RemoteMessage.Builder("other").setData(mapOf("title" to "hi")).build()))
        assertTrue(ChatKindlySDK.isKindlyNotification(RemoteMessage.Builder("kindly").setData(push).build()))
        ChatKindlySDK.handleNotification(RemoteMessage.Builder("kindly").setData(push + ("title" to "bm90IGVuY3J5cHRlZA==")).build())
        val until = System.currentTimeMillis() + 1_500
        waitFor { System.currentTimeMillis() > until }
        assertEquals(0, notifications.allNotifications.size)

        ChatKindlySDK.handleNotification(RemoteMessage.Builder("kindly").setData(push).build())
        waitFor { notifications.allNotifications.isNotEmpty() }
        val posted = notifications.allNotifications.single()
        assertEquals("kindly_channel", notifications.notificationChannels.single { it.id == posted.channelId }.name)
        assertTrue(posted.extras.getCharSequence("android.text").toString().startsWith("Hello again!"))
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(no.ixvora.chatsdk.chat.presentation.ChatSDKActivity::class.java.name, tap.component?.className)
    }

    private fun send(text: String) = compose.onNode(hasSetTextAction(), useUnmergedTree = true).run {
        performTextInput(text)
        performImeAction()
    }

    private fun push(chatId: String): Map<String, String> = Gson().fromJson<Map<String, String>>(
        URL("http://127.0.0.1:${ChatTestSupport.stub.httpPort}/stub/push/$chatId").readText(),
        Map::class.java)

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithContentDescriptionCount(description: String) =
        onAllNodes(androidx.compose.ui.test.hasContentDescription(description)).fetchSemanticsNodes().size
}
