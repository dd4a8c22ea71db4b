/*
 * Checks that a session start and a sent message reach the stub's metrics, with the bot key as a
 * label.
 */
package no.ixvora.chatsdk.chat.core

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import no.ixvora.chatsdk.chat.ChatTestSupport.stub
import no.ixvora.chatsdk.chat.ChatTestSupport.waitFor
import no.ixvora.chatsdk.chat.forms.openChat
import no.ixvora.chatsdk.chat.forms.send
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MetricsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun theSessionAndATypedMessageReachTheMetricsServiceWithTheBotKey() {
        compose.openChat()
        compose.send("hello")
        // A lambda, so each pass of waitFor reads the current metrics list. Each entry is
        // destructured into a name and its labels.
        val sent = { stub.metrics.firstOrNull { (name, labels) -> name == "sdk.chat.message" && labels["direction"] == "sent" } }
        waitFor { sent() != null }
        assertTrue(stub.metrics.any { (name, labels) -> name == "sdk.session.lifecycle" && labels["action"] == "started" })
        assertEquals("stub-bot", sent()!!.second["bot_key"])
    }
}
