/*
 * Runs the example host app under Robolectric against a local ChatStub, opens the chat screen,
 * prints its texts and saves a screenshot. The companion's @BeforeClass starts the stub and
 * publishes its ports as system properties before ExampleApp is created for the test, and
 * ExampleApp reads those properties in onCreate. The test then picks up the activity that onCreate
 * launched and waits for the chat to show. If a message is given, it sends the message and shows
 * the screen again once a new bot reply appears.
 */
package no.ixvora.chatsdk.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import java.io.File
import no.ixvora.chatsdk.chat.ChatTestSupport.screenTexts
import no.ixvora.chatsdk.chat.ChatTestSupport.waitFor
import no.ixvora.chatsdk.chat.presentation.ChatSDKActivity
import no.ixvora.chatsdk.stub.ChatStub
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Runs the example host under Robolectric against the stand-in chat service: the README's start
 * command. It prints the chat screen's texts and writes a PNG of it; with -Dexample.message it
 * sends that message and shows the screen again once the reply is there.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class, qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleRun {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Under Robolectric, the intent started by ExampleApp's launchChat is recorded instead of
        // launched, so nextStartedActivity fetches it and setup drives that activity to resumed.
        val activity = Robolectric.buildActivity(ChatSDKActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Treats any on-screen text longer than 40 characters as a message bubble, so short labels
        // such as button captions never satisfy the wait.
        val bubbles = { compose.screenTexts(activity).count { it.length > 40 } }
        waitFor(30_000) { bubbles() > 0 }
        show(activity, "example-chat.png")
        System.getProperty("example.message")?.takeIf { it.isNotBlank() }?.let { message ->
            // The reply is a bot text bubble (TextMessage's tag) that was not on the screen before.
            val replies = { compose.onAllNodes(hasTestTag("text_message_bot"), useUnmergedTree = true).fetchSemanticsNodes().map { it.id } }
            // Takes a snapshot of the existing bot bubble ids so the wait below ends only when a
            // node id not in this list appears.
            val before = replies()
            compose.onNode(hasSetTextAction()).performTextInput(message)
            compose.onNode(hasSetTextAction()).performImeAction()
            waitFor(30_000) { replies().any { it !in before } }
            show(activity, "example-chat-reply.png")
        }
    }

    private fun show(activity: ChatSDKActivity, name: String) {
        // Lets one second of wall-clock time pass so the screen can settle before it is read and
        // drawn.
        val settled = System.currentTimeMillis() + 1_000
        waitFor { System.currentTimeMillis() > settled }
        println("---- the chat screen ----")
        compose.screenTexts(activity).filter { it.isNotBlank() }.forEach { println(it) }
        val decor = activity.window.decorView
        // The qualifiers set the screen to 360x640 dp at xxhdpi's 3x density, which is 1080x1920
        // pixels.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist
        // for outputStream to open the file.
        val png = File("target", name).absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- a picture of it: $png ----")
    }

    companion object {
        private var stub: ChatStub? = null

        @BeforeClass
        @JvmStatic
        fun startTheChatService() {
            // Port 0 lets the stub bind free ports, and the ports actually bound are read back
            // from it.
            stub = ChatStub.start(httpPort = 0, wsPort = 0).also {
                System.setProperty("example.server", "http://127.0.0.1:${it.httpPort}")
                System.setProperty("example.pusherPort", it.wsPort.toString())
            }
        }

        @AfterClass
        @JvmStatic
        fun stopTheChatService() {
            // stub stays null if start threw, so nothing is stopped in that case.
            stub?.stop()
        }
    }
}
