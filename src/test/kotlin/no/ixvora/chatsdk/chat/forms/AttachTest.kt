/*
 * Drives the chat's attachment flow through the compose rule. The test opens the chat, taps the
 * paperclip, picks "Files" and answers the picker with a URI from cachedFile, then reads what the
 * stub's chat recorded. One test also ties the sheet's Camera option to
 * ChatKindlySDK.config.allowCameraAccess and checks that picking six files is refused. The other
 * checks that whenAll still completes on an empty list. openChat, pickerReturns, cachedFile, send
 * and shown are the helpers from FormTest in this package.
 */
package no.ixvora.chatsdk.chat.forms

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.ChatTestSupport.waitFor
import no.ixvora.chatsdk.chat.ChatTestSupport.waitForText
import no.ixvora.chatsdk.chat.sdk.data.core.Promise
import no.ixvora.chatsdk.chat.sdk.data.core.whenAll
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AttachTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * True when at least one node both shows the text and has a click action, so a label with the
     * same text alone does not count.
     */
    private fun sheetOffers(option: String) = compose.onAllNodes(hasText(option) and hasClickAction()).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun pickedFileIsUploadedCameraFollowsConfigAndSixFilesAreRefused() {
        val (activity, chat) = compose.openChat()
        // The count is taken before this test uploads anything, so the last assertion can check
        // that exactly one attachment was added.
        val files = chat.attachments.size
        // This is set before the paperclip tap, so the sheet opened next is built with the camera
        // turned off.
        ChatKindlySDK.config.allowCameraAccess = false
        compose.onNodeWithText("📎").performClick()
        assertTrue(sheetOffers("Photo library") && sheetOffers("Files"))
        assertTrue(!sheetOffers("Camera"))
        // onLast takes the last matching node, so the tap still works when more than one clickable
        // node reads "Files".
        compose.onAllNodes(hasText("Files") and hasClickAction()).onLast().performClick()
        activity.pickerReturns(cachedFile("note.txt", "a note for the bot"))
        // idleFor runs everything posted on the paused main looper within the next 200 ms of its
        // clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) // the view model waits 100 ms before uploading
        compose.waitForText(activity, "Thanks, I received note.txt")
        compose.shown(hasContentDescription("User message")).assertExists() // the upload, on the user's side
        // single throws unless exactly one attachment in the chat is named note.txt.
        val note = chat.attachments.values.single { it.name == "note.txt" }
        assertEquals("UPLOADED", note.status)
        // The stored bytes are read as text to check that the upload carried the file's contents
        // unchanged.
        assertEquals("a note for the bot", String(note.bytes!!))

        ChatKindlySDK.config.allowCameraAccess = true
        compose.onNodeWithText("📎").performClick()
        assertTrue(sheetOffers("Camera"))
        // The sheet is closed without picking, so the message sent next goes through the input
        // bar.
        compose.onAllNodes(hasText("Cancel") and hasClickAction()).onLast().performClick()

        compose.send("how do I upload a file")
        compose.waitForText(activity, "Tap the paperclip")
        compose.onNodeWithText("Upload files").performClick()
        compose.mainClock.advanceTimeBy(100) // the picker opens on the next composition
        // Array(6) builds photo0.png to photo5.png, with contents "png 0" to "png 5". That is one
        // more file than the limit the toast names.
        activity.pickerReturns(*Array(6) { cachedFile("photo$it.png", "png $it") })
        waitFor(3000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("You can pick no more than 5 files.", ShadowToast.getTextOfLatestToast())
        // Only note.txt was added. The six refused photos add nothing.
        assertEquals(files + 1, chat.attachments.size)
    }

    @Test
    fun noUploadsAreJoinedAtOnce() {
        // The future carries the callback's result back to the test thread. get with a 5 s timeout
        // fails the test if then never fires.
        val none = CompletableFuture<List<String>>()
        whenAll(emptyList<Promise<String>>()).then { none.complete(it) }
        assertEquals(emptyList<String>(), none.get(5, TimeUnit.SECONDS))
    }
}
