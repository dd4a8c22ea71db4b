/*
 * Downloads the conversation from settings, first as HTML and then as JSON. For each format it
 * checks that the preview's content names the chat and equals the file written to disk. A helper
 * opens the format choice, steps the compose clock until the preview appears, and then reads the
 * data the preview holds.
 */
package no.ixvora.chatsdk.chat.settings

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.ChatTestSupport.waitFor
import no.ixvora.chatsdk.chat.presentation.downloadpreview.DownloadContentHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DownloadChatTest {
    // On a device the screen's coroutines resume on the main thread; the default test dispatcher
    // would resume them on the thread that finished the download.
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * Needs the settings screen showing, because it starts by waiting for its Download chat item.
     */
    private fun download(format: String): DownloadContentHolder.DownloadData {
        compose.waitForNode("Download chat")
        compose.onNodeWithText("Download chat").performClick()
        compose.waitForNode(format)
        compose.onNodeWithText(format).performClick()
        // Each check advances the compose clock one frame, so pending recompositions run before
        // the preview is looked for.
        waitFor { compose.mainClock.advanceTimeByFrame(); runCatching { compose.onNodeWithContentDescription("Download preview content").assertExists() }.isSuccess }
        // Read only after the preview is displayed; the !! expects the data to be set by then.
        return DownloadContentHolder.getDownloadContent()!!
    }

    @Test
    fun theConversationDownloadsAsHtmlAndJsonIntoAFileAndThePreviewShowsIt() {
        val activity = compose.openChatAndMenu("Settings")
        val chatId = ChatKindlySDK.shared.session.chatId!!

        val html = download("HTML")
        // The whole content is the assertion message, so a failure prints what was downloaded.
        assertTrue(html.content, html.content.contains("<h1>Stand-in Bot, chat $chatId</h1>"))
        assertEquals(html.content, File(html.filePath).readText())

        // Back leaves the preview for the settings screen, where the helper needs its Download
        // chat item for the second format.
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        val json = download("JSON")
        assertTrue(json.content, json.content.contains("\"chat_id\":\"$chatId\""))
        assertEquals(json.content, File(json.filePath).readText())
    }
}
