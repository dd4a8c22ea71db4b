/*
 * Runs the chat under Robolectric with the Compose test rule and checks two kinds of notice. The
 * first is the welcome page with its compliance text and the maintenance alert that bot key
 * stub-bot-notices brings. The second is the no-internet bar, which follows the connectivity
 * callbacks the test fires by hand.
 */
package no.ixvora.chatsdk.chat.notices

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import no.ixvora.chatsdk.chat.ChatTestSupport
import no.ixvora.chatsdk.chat.ChatTestSupport.waitFor
import no.ixvora.chatsdk.chat.ChatTestSupport.waitForText
import no.ixvora.chatsdk.chat.settings.waitForNode
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Turns a finder that throws when its node is missing into a Boolean that is true when find()
 * fails. Any exception counts as absent, not only a failed assertion.
 */
private fun absent(find: () -> Unit) = runCatching { find() }.isFailure

/** The settings document of stub-bot-notices asks for a welcome page, compliance agreement and a maintenance alert. */
@RunWith(RobolectricTestRunner::class)
class WelcomeComplianceMaintenanceTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun theWelcomePageWithComplianceShowsUntilAcceptedAndTheMaintenanceAlertShows() {
        val activity = ChatTestSupport.startChat("stub-bot-notices").get()
        compose.waitForNode("Welcome to Notice Bot")
        compose.waitForText(activity, "Notice Bot stores this chat so it can answer you.")
        // The alert is found by content description, so this waits until its assertion stops
        // throwing.
        waitFor { !absent { compose.onNodeWithContentDescription("Maintenance mode notice").assertExists() } }
        compose.waitForText(activity, "The chat may be slow today.")

        compose.onNodeWithText("I understand").performClick()
        waitFor { absent { compose.onNodeWithText("Welcome to Notice Bot").assertExists() } }
        compose.waitForText(activity, "a stand-in for the real chat service")
    }
}

@RunWith(RobolectricTestRunner::class)
class NoInternetTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun losingTheNetworkShowsTheNoInternetBarAndRegainingItClearsIt() {
        val activity = ChatTestSupport.startChat().get()
        compose.waitForText(activity, "a stand-in for the real chat service")
        val manager = ChatTestSupport.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connectivity = shadowOf(manager)
        // The current network is read while it is still active, because the onLost and onAvailable
        // calls below pass this same object.
        val network = manager.activeNetwork!!
        val noInternet = { compose.onNodeWithContentDescription("No internet connection warning").assertExists(); Unit }

        // The old info is kept so the same value can be put back when the network returns.
        val info = manager.activeNetworkInfo
        // Clearing the active info and calling onLost on every registered callback makes both ways
        // of reading connectivity say offline at once.
        connectivity.setActiveNetworkInfo(null)
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        waitFor { !absent(noInternet) }

        connectivity.setActiveNetworkInfo(info)
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        waitFor { absent(noInternet) }
    }
}
