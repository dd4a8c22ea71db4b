package no.ixvora.chatsdk.chat.forms

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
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

/** Starts the SDK, opens the chat, waits for the greeting; returns the activity and the stand-in's chat. */
fun ComposeTestRule.openChat(): Pair<Activity, Chat> {
    val before = ChatTestSupport.stub.chats.toSet()
    val activity = ChatTestSupport.startChat().get()
    waitForText(activity, "a stand-in for the real chat service")
    return activity to (ChatTestSupport.stub.chats - before).single()
}

/** Types [text] in the input bar and sends it. */
fun ComposeTestRule.send(text: String) {
    onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("input_message_container")), useUnmergedTree = true).performTextInput(text)
    onNodeWithText("➤").performClick()
}

/** The node [matcher] finds in the unmerged tree (the conversation merges its messages' semantics). */
fun ComposeTestRule.shown(matcher: SemanticsMatcher): SemanticsNodeInteraction = onNode(matcher, useUnmergedTree = true)

/** Taps the node through its click action, wherever the conversation has scrolled it. */
fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

/** A file in the app's cache, as the SDK's FileProvider serves it (what a picker hands back). */
fun cachedFile(name: String, text: String): Uri {
    val file = File(ChatTestSupport.app.cacheDir, name).apply { writeText(text) }
    return FileProvider.getUriForFile(ChatTestSupport.app, "${ChatTestSupport.app.packageName}.fileprovider", file)
}

/** Answers the picker the SDK started last with [uris]. */
fun Activity.pickerReturns(vararg uris: Uri) {
    val started = shadowOf(this).nextStartedActivityForResult
    val data = Intent().setData(uris.first())
    if (uris.size > 1) data.clipData = android.content.ClipData.newRawUri("", uris[0]).apply { uris.drop(1).forEach { addItem(android.content.ClipData.Item(it)) } }
    shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, data)
}

@RunWith(RobolectricTestRunner::class)
class FormTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun showForm(chat: Chat) {
        val forms = chat.forms.size
        compose.send("show me the form")
        waitFor { chat.forms.size > forms && compose.onAllNodes(hasTestTag("cancel_button"), true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun formChecksRequiredFieldsSubmitsEveryKindAndCancels() {
        val (activity, chat) = compose.openChat()
        showForm(chat)
        compose.shown(hasSetTextAction() and hasAnyAncestor(hasContentDescription("you@example.org"))).performTextInput("ada@example.org")
        compose.shown(hasTestTag("submit_button")).tap()
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("name: This field is required."))
        assertTrue(chat.formSubmissions.isEmpty())

        compose.shown(hasSetTextAction() and hasAnyAncestor(hasContentDescription("Your name"))).performTextInput("Ada")
        compose.shown(hasContentDescription("Technical help, not selected")).tap()
        compose.shown(hasContentDescription("Dropdown: Country")).tap()
        compose.shown(hasContentDescription("Dropdown option: Sweden")).tap()
        compose.shown(hasContentDescription("News, unchecked")).tap()
        compose.shown(hasContentDescription("Offers, unchecked")).tap()
        compose.shown(hasContentDescription("Range slider", substring = true))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(7f) }
        compose.shown(hasContentDescription("Upload file, tap to select")).tap()
        compose.onAllNodes(hasText("Files") and hasClickAction()).onLast().performClick()
        activity.pickerReturns(cachedFile("note.txt", "a note"))
        compose.mainClock.advanceTimeBy(2500) // the button stays disabled 2 s after a press
        compose.shown(hasTestTag("submit_button")).tap()
        waitFor { chat.formSubmissions.isNotEmpty() }
        val context = chat.formSubmissions[0].getAsJsonObject("context")
        assertEquals("Ada", context["name"].asString)
        assertEquals("technical help", context["topic"].asString)
        assertEquals("SE", context["country"].asString)
        assertEquals("news,offers", context["interests"].asString)
        assertEquals("7.0", context["satisfaction"].asString)
        assertEquals(chat.attachments.values.single { it.name == "note.txt" }.id, context["files"].asString)
        compose.waitForText(activity, "Thanks Ada! We will write to ada@example.org about technical help.")

        showForm(chat)
        compose.shown(hasTestTag("cancel_button")).tap()
        compose.waitForText(activity, "No problem, the form is cancelled.")
        compose.onNodeWithText("The form was cancelled.").assertExists()
    }
}
