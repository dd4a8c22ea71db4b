/*
 * Holds the chat helpers that the forms and media tests share, plus one test of a bot form.
 * openChat, send, shown and tap drive the chat UI. cachedFile and pickerReturns act as a document
 * picker: cachedFile writes a file and gets its content URI from the SDK's FileProvider authority,
 * and pickerReturns waits for the activity the SDK started for a result and answers it. FormTest
 * asks the bot for a form, fills each kind of field, and checks the submission the stub recorded.
 */
package no.ixvora.chatsdk.chat.forms

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.ChatTestSupport
import no.ixvora.chatsdk.chat.ChatTestSupport.waitFor
import no.ixvora.chatsdk.chat.ChatTestSupport.waitForText
import no.ixvora.chatsdk.stub.Chat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Starts the SDK, opens the chat (start() keeps one an earlier test opened), waits for its input bar; returns the activity and the stand-in's chat. */
fun ComposeTestRule.openChat(): Pair<Activity, Chat> {
    // get() gives the chat activity once startChat has it.
    val activity = ChatTestSupport.startChat().get()
    // The check waits until the session has a chat id and the stub's chat for that id holds at
    // least one message. The safe calls make it false, rather than throwing, while either is still
    // missing.
    waitFor { ChatKindlySDK.shared.session.chatId?.let(ChatTestSupport.stub::chat)?.messages?.isNotEmpty() == true }
    waitForText(activity, "Write a message")
    // Both !! hold because of the waits above.
    return activity to ChatTestSupport.stub.chat(ChatKindlySDK.shared.session.chatId!!)!!
}

/** Types [text] in the input bar and sends it. */
fun ComposeTestRule.send(text: String) {
    // The input is the set-text node under the container tagged input_message_container. The
    // unmerged tree is searched so the inner text field is matched on its own.
    onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("input_message_container")), useUnmergedTree = true).performTextInput(text)
    onNodeWithText("➤").performClick()
}

/** The node [matcher] finds in the unmerged tree (the conversation merges its messages' semantics). */
fun ComposeTestRule.shown(matcher: SemanticsMatcher): SemanticsNodeInteraction = onNode(matcher, useUnmergedTree = true)

/** Taps the node through its click action, wherever the conversation has scrolled it. */
fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

/** A file in the app's cache, as the SDK's FileProvider serves it (what a picker hands back). */
fun cachedFile(name: String, text: String): Uri {
    // writeText overwrites any earlier file with the same name in the cache.
    val file = File(ChatTestSupport.app.cacheDir, name).apply { writeText(text) }
    // FileProvider keeps the folders of the first test's app in a static cache; each test has its own
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // The authority must be the package name plus ".fileprovider". FileProvider throws for a file
    // outside the paths it is configured with.
    return FileProvider.getUriForFile(ChatTestSupport.app, "${ChatTestSupport.app.packageName}.fileprovider", file)
}

/** Answers the picker the SDK started last with [uris]. */
fun Activity.pickerReturns(vararg uris: Uri) {
    // This pops the next activity started for a result. It is null until the SDK has launched the
    // picker.
    var started = shadowOf(this).nextStartedActivityForResult
    // The wait keeps polling and returns false until it finds a started activity with a request
    // code of zero or more. Nulls and negative codes are skipped.
    waitFor { started?.requestCode?.let { it >= 0 } == true || run { started = shadowOf(this).nextStartedActivityForResult; false } }
    // The first URI goes in the data. With more files, ClipData holds all of them, so for three
    // URIs the data is u0 and the clip items are u0, u1 and u2.
    val data = Intent().setData(uris.first())
    if (uris.size > 1) data.clipData = android.content.ClipData.newRawUri("", uris[0]).apply { uris.drop(1).forEach { addItem(android.content.ClipData.Item(it)) } }
    // The OK result goes back through the intent the SDK started, so it reaches the SDK's own
    // request.
    shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, data)
}

@RunWith(RobolectricTestRunner::class)
class FormTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Forms are counted first, so the wait passes only on a new form. A cancel_button in the
     * unmerged tree shows that the form is drawn.
     */
    private fun showForm(chat: Chat) {
        val forms = chat.forms.size
        compose.send("show me the form")
        waitFor { chat.forms.size > forms && compose.onAllNodes(hasTestTag("cancel_button"), true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun formChecksRequiredFieldsSubmitsEveryKindAndCancels() {
        val (activity, chat) = compose.openChat()
        // Submissions are counted first, so the checks below look only at what this test adds.
        val submitted = chat.formSubmissions.size
        showForm(chat)
        // The email is filled and the required name is left empty, to trigger the validation
        // error.
        compose.shown(hasSetTextAction() and hasAnyAncestor(hasContentDescription("you@example.org"))).performTextInput("ada@example.org")
        compose.shown(hasTestTag("submit_button")).tap()
        // The toast text is passed as the assertion message, so a failure shows what the toast
        // actually said.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("name: This field is required."))
        // A failed required-field check sends nothing to the stub.
        assertEquals(submitted, chat.formSubmissions.size)

        compose.shown(hasSetTextAction() and hasAnyAncestor(hasContentDescription("Your name"))).performTextInput("Ada")
        compose.shown(hasContentDescription("Technical help, not selected")).tap()
        // Each field's content description carries its state. After Sweden is picked, the
        // dropdown's description gains "selected: Sweden", which is why the next line matches on
        // that.
        compose.shown(hasContentDescription("Dropdown: Country")).tap()
        compose.shown(hasContentDescription("Dropdown option: Sweden")).tap()
        compose.shown(hasContentDescription("Dropdown: Country, selected: Sweden")).tap()
        // On reopening, Sweden must be marked selected, and tapping it again keeps the choice.
        compose.shown(hasContentDescription("Dropdown option: Sweden")).assertIsSelected().tap()
        compose.shown(hasContentDescription("News, unchecked")).tap()
        compose.shown(hasContentDescription("Offers, unchecked")).tap()
        compose.shown(hasContentDescription("Range slider", substring = true))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(7f) }
        compose.shown(hasContentDescription("Upload file, tap to select")).tap()
        compose.onAllNodes(hasText("Files") and hasClickAction()).onLast().performClick()
        activity.pickerReturns(cachedFile("form-note.txt", "a note"))
        compose.mainClock.advanceTimeBy(2500) // the button stays disabled 2 s after a press
        compose.shown(hasTestTag("submit_button")).tap()
        waitFor { chat.formSubmissions.size > submitted }
        // The submitted context holds one entry per field name.
        val context = chat.formSubmissions.last().getAsJsonObject("context")
        assertEquals("Ada", context["name"].asString)
        assertEquals("technical help", context["topic"].asString)
        assertEquals("SE", context["country"].asString)
        // The two checked boxes arrive as one comma-joined string.
        assertEquals("news,offers", context["interests"].asString)
        assertEquals("7.0", context["satisfaction"].asString)
        // The file field sends the id the stub gave the uploaded attachment, not the file name.
        assertEquals(chat.attachments.values.single { it.name == "form-note.txt" }.id, context["files"].asString)
        compose.waitForText(activity, "Thanks Ada! We will write to ada@example.org about technical help.")

        // A second form is opened in the same chat to test cancelling.
        showForm(chat)
        compose.shown(hasTestTag("cancel_button")).tap()
        compose.waitForText(activity, "No problem, the form is cancelled.")
        // Both the bot's reply and this text must be on screen after cancelling.
        compose.onNodeWithText("The form was cancelled.").assertExists()
    }
}
