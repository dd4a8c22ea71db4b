/*
 * Uploads a file through the paperclip and taps the file message the SDK shows for it. The test
 * then checks that the SDK fetches the file from the attachment path with the chat's token. It
 * also opens a chooser whose inner VIEW intent reads back the same contents.
 */
package no.ixvora.chatsdk.chat.media

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import no.ixvora.chatsdk.chat.ChatTestSupport
import no.ixvora.chatsdk.chat.ChatTestSupport.waitFor
import no.ixvora.chatsdk.chat.ChatTestSupport.waitForText
import no.ixvora.chatsdk.chat.forms.cachedFile
import no.ixvora.chatsdk.chat.forms.openChat
import no.ixvora.chatsdk.chat.forms.pickerReturns
import no.ixvora.chatsdk.chat.forms.tap
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FileTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun fileMessageOpensByDownloadingItWithTheToken() {
        val (activity, chat) = compose.openChat()
        compose.onNodeWithText("📎").performClick()
        compose.onAllNodes(hasText("Files") and hasClickAction()).onLast().performClick()
        activity.pickerReturns(cachedFile("report.txt", "the report"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        compose.waitForText(activity, "Thanks, I received report.txt")
        // Clearing the log means only requests made after the tap are counted.
        ChatTestSupport.stub.requests.clear()
        // The tap goes through the click action of the last clickable node holding "report.txt",
        // searched in the unmerged tree.
        compose.onAllNodes(hasClickAction() and androidx.compose.ui.test.hasAnyDescendant(hasText("report.txt")), true).onLast().tap() // the file message the SDK shows for the upload
        // Each recorded request is a path and token pair, and the download must carry this chat's
        // token.
        waitFor { ChatTestSupport.stub.requests.any { (path, token) -> path.startsWith("/chatbubble/v2/attachment/") && token == chat.token } }
        var started: Intent? = null
        // Compose is idled on each try, and each started intent is popped until a chooser turns
        // up.
        waitFor { compose.waitForIdle(); started = shadowOf(ChatTestSupport.app).nextStartedActivity; started?.action == Intent.ACTION_CHOOSER }
        // The chooser wraps the real intent in EXTRA_INTENT.
        val view = started!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The VIEW intent's URI must read back the uploaded contents.
        assertEquals("the report", ChatTestSupport.app.contentResolver.openInputStream(view.data!!)!!.reader().readText())
    }
}
