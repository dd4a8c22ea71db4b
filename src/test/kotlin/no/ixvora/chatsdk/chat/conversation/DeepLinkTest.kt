package no.ixvora.chatsdk.chat.conversation

import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.ChatTestSupport
import no.ixvora.chatsdk.chat.ChatTestSupport.app
import no.ixvora.chatsdk.chat.ChatTestSupport.stub
import no.ixvora.chatsdk.chat.ChatTestSupport.waitForText
import no.ixvora.chatsdk.chat.core.config.Config
import no.ixvora.chatsdk.chat.core.config.RuntimeEnvironment
import no.ixvora.chatsdk.chat.presentation.ChatSDKActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aDeepLinkOpensTheClosedChatWithItsDialogue() {
        RuntimeEnvironment.setCustomOverride(Config.CustomOverride("http://127.0.0.1:${stub.httpPort}", stub.wsPort, stub.pusherKey))
        ChatKindlySDK.start(app, "stub-bot")
        // handleUrl returns false for an https link and true for the kindly scheme. Only the
        // accepted link starts ChatSDKActivity, and the test builds the activity from that intent.
        assertFalse(ChatKindlySDK.handleUrl(app, Uri.parse("https://example.org/chat/dialogue/thanks")))
        assertTrue(ChatKindlySDK.handleUrl(app, Uri.parse("kindly://chat/dialogue/thanks")))
        val activity = Robolectric.buildActivity(ChatSDKActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        compose.waitForText(activity, "You're welcome!")
        // showsTwice polls for two seconds, so a reply that shows a second time within that window
        // fails the test.
        assertFalse(compose.showsTwice(activity, "You're welcome!"))
    }
}
