/*
 * Shared helpers for the Robolectric tests: a ChatStub server started on first use, a startChat
 * that points the SDK at it and builds the chat activity, and polling helpers that read the
 * screen. startChat sets the custom override before ChatKindlySDK.start, so the SDK is configured
 * with the stub's addresses. waitFor keeps idling the main looper while the stub answers on its
 * own threads. waitForText builds on it and collects text from both the Compose semantics tree and
 * the classic View tree.
 */
package no.ixvora.chatsdk.chat

import android.app.Activity
import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import no.ixvora.chatsdk.chat.core.config.Config
import no.ixvora.chatsdk.chat.core.config.RuntimeEnvironment
import no.ixvora.chatsdk.chat.presentation.ChatSDKActivity
import no.ixvora.chatsdk.stub.ChatStub
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the SDK as a host app does, against the stand-in chat service, and opens the chat. */
object ChatTestSupport {
    /**
     * Ports 0 let the server pick free ports, which are read back through httpPort and wsPort.
     * Being lazy, the server starts on first access and is reused after that.
     */
    val stub: ChatStub by lazy { ChatStub.start(httpPort = 0, wsPort = 0, typingMs = 0) }

    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun startChat(botKey: String = "stub-bot"): ActivityController<ChatSDKActivity> {
        // Set before start so that the SDK takes the stub's HTTP address, socket port and pusher
        // key.
        RuntimeEnvironment.setCustomOverride(Config.CustomOverride("http://127.0.0.1:${stub.httpPort}", stub.wsPort, stub.pusherKey))
        ChatKindlySDK.start(app, botKey)
        ChatKindlySDK.launchChat(app)
        // The intent that launchChat started is read back from the shadow application. It is used
        // to build ChatSDKActivity, which setup drives through its lifecycle up to resumed.
        val intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(ChatSDKActivity::class.java, intent).setup()
    }

    /** Runs the main looper until [condition] holds, while the service answers on its own threads. */
    fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // On timeout check throws IllegalStateException, which waitForText turns into an
            // AssertionError.
            check(System.currentTimeMillis() < end) { "timed out" }
            // Idling runs the UI work posted to the main looper. The short sleep gives the stub's
            // threads time to answer before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The texts on the screen: Compose's, and those of the TextViews that show messages' HTML. */
    fun ComposeTestRule.screenTexts(activity: Activity): List<String> =
        onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { it.texts() } + activity.window.decorView.textViews()

    /**
     * Gathers the Text semantics of this node and of all its descendants, depth first. A single
     * node can hold several text parts.
     */
    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + children.flatMap { it.texts() }

    /**
     * Walks the View tree depth first. Only TextViews add text, and any other leaf adds nothing.
     */
    private fun View.textViews(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).textViews() }
        else -> emptyList()
    }

    /**
     * Matches by substring, so a longer message containing the text also counts. On timeout the
     * error lists every text that was on the screen.
     */
    fun ComposeTestRule.waitForText(activity: Activity, text: String, timeoutMs: Long = 15_000) = try {
        waitFor(timeoutMs) { screenTexts(activity).any { it.contains(text) } }
    } catch (e: IllegalStateException) {
        throw AssertionError("no \"$text\" on the screen: ${screenTexts(activity)}", e)
    }
}
