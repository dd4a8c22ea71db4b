/*
 * Tests the host app's API on a started SDK. HostTestBase holds the compose rule and the helpers.
 * open waits for a CONNECTED session and the bot's name. chat() finds the stub's chat by the
 * session's token. color reads ThemeManager's current theme. send types text and submits it with
 * the IME action. push fetches a push payload from the stub. openWithAuth points the SDK at the
 * stub's ports and restarts it with an auth callback.
 */
package no.ixvora.chatsdk.chat.host

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.ChatTestSupport
import no.ixvora.chatsdk.chat.ChatTestSupport.waitFor
import no.ixvora.chatsdk.chat.ChatTestSupport.waitForText
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import no.ixvora.chatsdk.chat.core.config.Config
import no.ixvora.chatsdk.chat.core.config.RuntimeEnvironment
import no.ixvora.chatsdk.chat.presentation.ChatSDKActivity
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** The host app's API on a started SDK: theme, input field, push token and pushes. */
@RunWith(RobolectricTestRunner::class)
class HostApiTest : HostTestBase() {
    @Test
    fun customThemeRecoloursTheChatOverTheSettingsStyleAndClearReturnsToIt() {
        open()
        // The test waits for the header to show the colour it treats as the base style before
        // applying any custom theme.
        waitFor { color(ItemColor.ColorHeaderBackground) == Color(0xFF0B5FFF) }

        ChatKindlySDK.setCustomTheme(headerBackground = Color.Red, botMessageBackground = Color.Green,
            buttonBackground = Color.Yellow, inputBackground = Color.Cyan)
        // The four named colours replace their items. Header text was not given, so it stays at
        // white.
        assertEquals(listOf(Color.Red, Color.Green, Color.Yellow, Color.Cyan, Color(0xFFFFFFFF)),
            listOf(ItemColor.ColorHeaderBackground, ItemColor.ColorBotMessageBackground, ItemColor.ColorButtonBackground,
                ItemColor.ColorInputBackground, ItemColor.ColorHeaderText).map(::color))
        // Passing a CustomKindlyTheme replaces the earlier custom theme rather than merging with
        // it, which is why the header falls back to the base colour.
        ChatKindlySDK.setCustomTheme(CustomKindlyTheme(userMessageBackground = Color.Magenta))
        assertEquals(Color.Magenta, color(ItemColor.ColorUserMessageBackground))
        assertEquals(Color(0xFF0B5FFF), color(ItemColor.ColorHeaderBackground))

        ChatKindlySDK.clearCustomTheme()
        // After clearing, the user message background returns to the base style's colour.
        assertEquals(Color(0xFF0B5FFF), color(ItemColor.ColorUserMessageBackground))
        compose.onNodeWithContentDescription("Message input").assertIsDisplayed()
    }

    @Test
    fun inputFieldHidesAndShowsAndTheGettersAgree() {
        open()
        ChatKindlySDK.setInputFieldHidden(true)
        // A count of zero means the input node left the semantics tree entirely.
        waitFor { compose.onAllNodesWithContentDescriptionCount("Message input") == 0 }
        assertTrue(ChatKindlySDK.isInputFieldHidden())
        // getInputFieldHidden is a flow; first() reads its current value.
        assertTrue(runBlocking { ChatKindlySDK.getInputFieldHidden().first() })
        ChatKindlySDK.setInputFieldHidden(false)
        waitFor { compose.onAllNodesWithContentDescriptionCount("Message input") == 1 }
        assertFalse(ChatKindlySDK.isInputFieldHidden())
    }

    @Test
    fun notificationTokenIsUploadedOnceConnectedAndTheKeyIsStored() {
        open()
        ChatKindlySDK.saveNotificationToken("fcm-token-host")
        // The token reaches the stub asynchronously, so the test polls the stub's record.
        waitFor { chat().notificationTokens.any { it.get("notification_token").asString == "fcm-token-host" } }
        val store = MyIsolatedKoinContext.koin.get<LocalDataStore>()
        // The key and IV kept in LocalDataStore must match the ones the stub holds for this chat.
        waitFor { store.encryptionKey == chat().encryptionKey && store.encryptionIV == chat().encryptionIv }
    }

    @Test
    fun kindlyPushIsDecryptedAndPostedOnTheSdkChannelAndItsTapOpensTheChat() {
        open()
        ChatKindlySDK.saveNotificationToken("fcm-token-push")
        val store = MyIsolatedKoinContext.koin.get<LocalDataStore>()
        // Waits until the stub has a key and the store holds the stub's IV, so pushes built by the
        // stub can be decrypted.
        waitFor { chat().encryptionKey != null && store.encryptionIV == chat().encryptionIv }
        val pushes = chat().pushes.size
        send("hello")
        // Sending a message makes the stub record a new push for the chat.
        waitFor { chat().pushes.size > pushes }
        val push = push(chat().id)
        ChatKindlySDK.close()
        // The chat is closed, and the notifications below are handled while it is not displayed.
        waitFor { !ChatKindlySDK.shared.session.isChatDisplayed }
        shadowOf(ChatTestSupport.app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(ChatTestSupport.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        // A message without Kindly's data is not recognised as a Kindly notification.
        assertFalse(ChatKindlySDK.isKindlyNotification(RemoteMessage.Builder("other").setData(mapOf("title" to "hi")).build()))
        assertTrue(ChatKindlySDK.isKindlyNotification(RemoteMessage.Builder("kindly").setData(push).build()))
        // The title is replaced with a value this test expects to post nothing.
        ChatKindlySDK.handleNotification(RemoteMessage.Builder("kindly").setData(push + ("title" to "bm90IGVuY3J5cHRlZA==")).build())
        val until = System.currentTimeMillis() + 1_500
        // Waits a fixed 1.5 s, since the absence of a notification cannot be polled for.
        waitFor { System.currentTimeMillis() > until }
        assertEquals(0, notifications.allNotifications.size)

        ChatKindlySDK.handleNotification(RemoteMessage.Builder("kindly").setData(push).build())
        waitFor { notifications.allNotifications.isNotEmpty() }
        val posted = notifications.allNotifications.single()
        assertEquals("kindly_channel", notifications.notificationChannels.single { it.id == posted.channelId }.name)
        // The posted text is the decrypted bot reply.
        assertTrue(posted.extras.getCharSequence("android.text").toString().startsWith("Hello again!"))
        // savedIntent is the intent inside the PendingIntent; tapping it must open
        // ChatSDKActivity.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(ChatSDKActivity::class.java.name, tap.component?.className)

        // the next push is posted on the same channel
        ChatKindlySDK.handleNotification(RemoteMessage.Builder("kindly").setData(push).build())
        waitFor { notifications.allNotifications.size == 2 }
        // A second post reuses the existing channel instead of adding one.
        assertEquals(1, notifications.notificationChannels.size)
    }

}

/** The compose rule and the helpers the host tests share. */
abstract class HostTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Opens the chat (the SDK stays started across tests, so its greeting may be scrolled away). */
    internal fun open() = ChatTestSupport.startChat().get().also {
        waitFor { ChatKindlySDK.shared.session.connectionState.value == KindlyConnectionState.CONNECTED }
        compose.waitForText(it, "Stand-in Bot")
    }
    /**
     * !! fails the test if the stub has no chat for the session's token.
     */
    internal fun chat(): Chat = ChatTestSupport.stub.chatByToken(ChatKindlySDK.shared.session.kindlyToken)!!
    /**
     * Indexes the current theme map by item, so an item that has no entry gives null.
     */
    internal fun color(item: ItemColor) = ThemeManager.themeState.value[item]

    /** Starts the SDK anew with [authTokenCallback], as ChatTestSupport.startChat does, and opens the chat. */
    internal fun openWithAuth(authTokenCallback: (String) -> kotlinx.coroutines.Deferred<String>): ChatSDKActivity {
        // Sends the SDK's HTTP traffic to the local stub, together with its WebSocket port and
        // pusher key, before start.
        RuntimeEnvironment.setCustomOverride(Config.CustomOverride("http://127.0.0.1:${ChatTestSupport.stub.httpPort}",
            ChatTestSupport.stub.wsPort, ChatTestSupport.stub.pusherKey))
        ChatKindlySDK.start(ChatTestSupport.app, "stub-bot", "en", authTokenCallback)
        ChatKindlySDK.launchChat(ChatTestSupport.app)
        // launchChat starts the activity on the app. nextStartedActivity pops that intent, and
        // setup() runs the activity through create, start and resume.
        val activity = Robolectric.buildActivity(ChatSDKActivity::class.java, shadowOf(ChatTestSupport.app).nextStartedActivity).setup().get()
        compose.waitForText(activity, "a stand-in for the real chat service")
        return activity
    }

    internal fun send(text: String) {
        // The last set-text node in the unmerged tree is taken as the input, and the IME action
        // submits it.
        compose.onAllNodes(hasSetTextAction(), useUnmergedTree = true).onLast().performTextInput(text)
        compose.onAllNodes(hasSetTextAction(), useUnmergedTree = true).onLast().performImeAction()
    }

    /**
     * Reads the stub's push for the chat id as JSON and parses it into a map of strings.
     */
    internal fun push(chatId: String): Map<String, String> = Gson().fromJson<Map<String, String>>(
        URL("http://127.0.0.1:${ChatTestSupport.stub.httpPort}/stub/push/$chatId").readText(),
        Map::class.java)

    internal fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithContentDescriptionCount(description: String) =
        onAllNodes(androidx.compose.ui.test.hasContentDescription(description)).fetchSemanticsNodes().size
}
