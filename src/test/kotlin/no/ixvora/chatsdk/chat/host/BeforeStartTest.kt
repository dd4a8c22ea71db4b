/*
 * Checks settings a host makes before ChatKindlySDK.start. Crash reporting and verbose logging set
 * early still hold after start. setInputFieldHidden called too early only logs a warning under
 * KindlySDK and leaves the input visible.
 */
package no.ixvora.chatsdk.chat.host

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import no.ixvora.chatsdk.chat.ChatKindlySDK
import no.ixvora.chatsdk.chat.ChatTestSupport
import no.ixvora.chatsdk.chat.ChatTestSupport.waitForText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** What the host sets before start. Its own instrumentation config gives it a sandbox where the SDK was never started. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["no.ixvora.chatsdk.chat.host"])
class BeforeStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun crashReportingAndVerboseLoggingSetBeforeStartApplyAfterItAndTheInputFieldSetterOnlyWarns() {
        // These are set before startChat, while the SDK in this sandbox is not yet started.
        ChatKindlySDK.enableCrashReporting = false
        ChatKindlySDK.verboseLogging = true
        ChatKindlySDK.setInputFieldHidden(true)
        // The warning is logged right away, at the time of the call.
        assertTrue(ShadowLog.getLogsForTag("KindlySDK").any { it.msg.contains("setInputFieldHidden() called before start()") })

        val activity = ChatTestSupport.startChat().get()
        compose.waitForText(activity, "a stand-in for the real chat service")
        assertFalse(ChatKindlySDK.enableCrashReporting)
        assertTrue(ChatKindlySDK.verboseLogging)
        // With verbose logging on, debug entries appear under the ChatManager tag once the SDK
        // runs.
        assertTrue(ShadowLog.getLogs().any { it.type == android.util.Log.DEBUG && it.tag == "ChatManager" })
        // The early hidden call had no effect, so the input stays shown.
        assertFalse(ChatKindlySDK.isInputFieldHidden())
        compose.onNodeWithContentDescription("Message input").assertIsDisplayed()
    }
}
