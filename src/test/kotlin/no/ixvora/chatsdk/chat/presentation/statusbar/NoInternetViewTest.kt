/*
 * Renders the offline banner on its own in a bare activity and checks that its tagged node and its
 * message are displayed.
 */
package no.ixvora.chatsdk.chat.presentation.statusbar

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoInternetViewTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun offlineBannerShowsItsIconAndMessage() {
        val banner = NoInternetView()
        // setup() takes the activity through create, start and resume, so setContent attaches a
        // composition the empty compose rule can then find.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { banner.Content(Modifier) }

        compose.onNodeWithTag("status_no_internet").assertIsDisplayed()
        compose.onNodeWithText("You seem to be offline, please check your internet connection").assertIsDisplayed()
    }
}
