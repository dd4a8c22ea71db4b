package no.ixvora.chatsdk.chat.conversation

import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.ChatTestSupport
import no.ixvora.chatsdk.chat.ChatTestSupport.app
import no.ixvora.chatsdk.chat.ChatTestSupport.waitForText
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TriggerDialogueTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun triggerDialogueAndADeepLinkStartTheirDialogueInTheOpenChat() {
        val activity = ChatTestSupport.startChat().get()
        compose.waitForText(activity, "a stand-in for the real chat service")
        ChatKindlySDK.triggerDialogue("thanks")
        compose.waitForText(activity, "You're welcome!")
        // On an open chat handleUrl still returns true, and the dialogue's reply shows in the same
        // activity.
        assertTrue(ChatKindlySDK.handleUrl(app, Uri.parse("kindly://chat/dialogue/abort")))
        compose.waitForText(activity, "Alright. Anything else?")

        // a trigger given to launchChat on an open chat stays pending until cleared
        ChatKindlySDK.launchChat(app, "hello")
        compose.waitForText(activity, "Hello again!")
        // clearTriggerDialog empties LifecycleVars.triggerDialogueId, which is checked right
        // after.
        ChatKindlySDK.clearTriggerDialog()
        assertNull(LifecycleVars.triggerDialogueId)
    }
}
