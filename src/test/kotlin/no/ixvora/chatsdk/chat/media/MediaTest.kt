/*
 * Checks media messages by asking the bot for pictures, a video and a link. Images are found by
 * test tags in the unmerged tree. The player and web views are found by walking the activity's
 * Android view hierarchy with all(), and what they loaded is read through Robolectric shadows. The
 * stub's request log shows which URLs the SDK fetched and with which token.
 */
package no.ixvora.chatsdk.chat.media

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.media3.ui.PlayerView
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import no.ixvora.chatsdk.chat.ChatTestSupport
import no.ixvora.chatsdk.chat.ChatTestSupport.screenTexts
import no.ixvora.chatsdk.chat.ChatTestSupport.waitFor
import no.ixvora.chatsdk.chat.ChatTestSupport.waitForText
import no.ixvora.chatsdk.chat.forms.openChat
import no.ixvora.chatsdk.chat.forms.send
import no.ixvora.chatsdk.chat.forms.shown
import no.ixvora.chatsdk.chat.forms.tap
import no.ixvora.chatsdk.chat.sdk.data.core.Navigation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Lists the view and every descendant, depth first, so PlayerView and WebView can be found
     * even though compose semantics do not expose them.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())

    /**
     * True when at least one node with the tag exists in the unmerged tree.
     */
    private fun shows(tag: String) = compose.onAllNodes(hasTestTag(tag), true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun carouselImageOpensDetailsLoadedWithTheTokenAndGoesBack() {
        val (activity, chat) = compose.openChat()
        compose.send("show me pictures")
        waitFor { shows("image_card_1") }
        compose.shown(hasTestTag("image_card_1")).tap()
        waitFor { shows("screen_image_details") }
        // The details screen loads the image from the stub with the chat's token.
        waitFor { ChatTestSupport.stub.requests.any { (path, token) -> path.startsWith("/media/fjord.png") && token == chat.token } }
        (activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
        // Back must close the details screen and return to the carousel.
        waitFor { !shows("screen_image_details") && shows("image_card_1") }
    }

    @Test
    fun mp4ShowsThePlayerAndYoutubeShowsTheOembedEmbedInAWebView() {
        val (activity, _) = compose.openChat()
        compose.send("show me a video")
        // The lambda idles compose and walks the views again on each call, so every poll sees the
        // current tree.
        val views = { compose.waitForIdle(); activity.window.decorView.all() }
        // The mp4 goes to a PlayerView, whose current item must point at /media/clip.mp4.
        waitFor { views().any { it is PlayerView && (it.player?.currentMediaItem?.localConfiguration?.uri?.path == "/media/clip.mp4") } }
        // The YouTube link makes the SDK ask the stub's oembed endpoint about that video id.
        waitFor { ChatTestSupport.stub.requests.any { (path, _) -> path.startsWith("/oembed?") && path.contains("aqz-KE-bpKQ") } }
        waitFor { views().any { it is WebView && shadowOf(it).lastLoadDataWithBaseURL?.data?.contains("https://www.youtube.com/embed/aqz-KE-bpKQ") == true } }
        // Exactly one WebView must exist, and its HTML must be loaded with the YouTube base URL.
        assertEquals("https://www.youtube.com/", views().filterIsInstance<WebView>().map { shadowOf(it).lastLoadDataWithBaseURL.baseUrl }.single())
    }

    @Test
    fun aLinkThatIsNoPlayableVideoOpensTheWebScreenAndGoesBack() {
        val (activity, _) = compose.openChat()
        compose.send("show me a link")
        compose.waitForText(activity, "Video not supported")
        compose.onNode(hasText("Video not supported")).tap()
        // The lambda lists the last URL loaded by each WebView present, so an empty list means no
        // WebView remains.
        val loaded = { compose.waitForIdle(); activity.window.decorView.all().filterIsInstance<WebView>().mapNotNull { shadowOf(it).lastLoadedUrl } }
        // The link opens in a WebView loaded with exactly this string.
        waitFor { loaded() == listOf("www.youtube.com/watch?v=aqz-KE-bpKQ") }
        (activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
        waitFor { loaded().isEmpty() && compose.screenTexts(activity).contains("Video not supported") }

        // An attachment path on another host is opened as a plain page, without the session token
        val elsewhere = "http://localhost:${ChatTestSupport.stub.httpPort}/chatbubble/v2/attachment/a1"
        // The web screen is opened directly through Navigation with a URL on another host.
        Navigation.displayWebView(elsewhere)
        waitFor { loaded() == listOf(elsewhere) }
        // The stub must receive no request on the attachment path.
        assertTrue(ChatTestSupport.stub.requests.none { (path, _) -> path.startsWith("/chatbubble/v2/attachment/") })
    }
}
