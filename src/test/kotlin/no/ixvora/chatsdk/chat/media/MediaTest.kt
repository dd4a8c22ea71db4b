package no.ixvora.chatsdk.chat.media

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import no.ixvora.chatsdk.chat.ChatTestSupport
import no.ixvora.chatsdk.chat.ChatTestSupport.waitFor
import no.ixvora.chatsdk.chat.forms.openChat
import no.ixvora.chatsdk.chat.forms.send
import no.ixvora.chatsdk.chat.forms.shown
import no.ixvora.chatsdk.chat.forms.tap
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun shows(tag: String) = compose.onAllNodes(hasTestTag(tag), true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun carouselImageOpensDetailsLoadedWithTheTokenAndGoesBack() {
        val (activity, chat) = compose.openChat()
        compose.send("show me pictures")
        waitFor { shows("image_card_1") }
        compose.shown(hasTestTag("image_card_1")).tap()
        waitFor { shows("screen_image_details") }
        waitFor { ChatTestSupport.stub.requests.any { (path, token) -> path.startsWith("/media/fjord.png") && token == chat.token } }
        (activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
        waitFor { !shows("screen_image_details") && shows("image_card_1") }
    }
}
