/*
 * Renders a chat message's video based on its videoSource URL. Video checks the URL and routes by
 * platform. YouTube and Vimeo links go to a WebView that shows oEmbed HTML, MP4 links go to an
 * ExoPlayer-backed PlayerView, and an invalid URL gets a tappable placeholder. ComposableWebView
 * fetches oEmbed data through ChatViewModel only when the message has none yet. It keeps the
 * result both on the message and in Compose state, and the state change makes the WebView load the
 * HTML. VideoPlayerComposable creates its ExoPlayer inside the AndroidView factory and releases it
 * in onRelease, so the player lives exactly as long as the view.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui

import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.net.URL
import no.ixvora.chatsdk.chat.common.video.VideoPlatform
import no.ixvora.chatsdk.chat.common.video.VideoUtils
import no.ixvora.chatsdk.chat.core.Utils
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel
import no.ixvora.chatsdk.chat.sdk.data.core.Navigation

private val TAG = "Video"
/**
 * Shared frame for both players: a fixed 300x169 dp box with rounded light-grey background. 300 *
 * 9 / 16 = 168.75, so the fixed size already sits close to the 16:9 aspect ratio.
 */
private val videoModifier =
    Modifier
       .size(300.dp, 169.dp)
       .background(Color.LightGray, RoundedCornerShape(12.dp))
       .aspectRatio(16 / 9f)
@Composable
fun Video(message: MessageChat, viewModel: ChatViewModel, testTag: String? = "") {

    // A null videoSource renders nothing at all.
    message.videoSource?.let { source ->
        if (Utils.isValidURL(source)) {
            val url = URL(source)
            // A valid URL that is not a supported video renders nothing, and so does a platform
            // outside the three handled cases. Only a URL that fails Utils.isValidURL reaches the
            // placeholder.
            if (VideoUtils.isSupportedVideo(url)) {
                when (VideoUtils.checkVideoPlatform(url)) {
                    VideoPlatform.YOUTUBE, VideoPlatform.VIMEO -> {
                        ComposableWebView(
                            messageChat = message,
                            viewModel
                        )
                    }

                    VideoPlatform.MP4 -> {

                        VideoPlayerComposable(source)

                    }

                    else -> {}
                }
            }
        } else {
            val context = LocalContext.current
            // Placeholder box; tapping it passes the raw source string to
            // Navigation.displayWebView. A null testTag falls back to an empty tag.
            Box(
                Modifier
                    .size(300.dp, 169.dp)
                    .background(Color.LightGray, RoundedCornerShape(12.dp))
                    .testTag(
                        testTag ?: ""
                    )
                    .semantics { }.clickable(onClick = { Navigation.displayWebView(source)}),
                ) {
                Text(
                    text = "Video not supported",
                    Modifier.align(Alignment.Center),
                    Color.Black,
                    textAlign = TextAlign.Center
                )
            }
        }
    }

}


@Composable
fun ComposableWebView(
    messageChat: MessageChat,
    viewModel: ChatViewModel
) {
    messageChat.videoSource?.let { source ->
        if (Utils.isValidURL(source)) {
            val url = URL(source)
            // The state is seeded from any oEmbed response already cached on the message, so a
            // message fetched earlier can render without another request.
            val oEmbedData = remember {
                mutableStateOf(messageChat.oEmbedResponse)
            }

            // The fetch runs only when the message has no cached response. Keying the effect on
            // source cancels and restarts it if the source changes.
            if (!messageChat.hasOEmbedResponse) {
                LaunchedEffect(key1 = source) {
                    // The result is kept on the message and copied into state only on success.
                    viewModel.getEmbedVideoSource(source).await().onSuccess {
                        // Storing the result on the message lets later compositions skip the
                        // fetch. Setting the state triggers recomposition, so the update block
                        // below runs with the HTML. On failure neither is written and the WebView
                        // stays blank.
                        messageChat.oEmbedResponse = it
                        oEmbedData.value = it
                    }
                }

            }

            // Adding a WebView inside AndroidView,
            // filling the video box
            val mycontext = LocalContext.current
            Box(modifier = videoModifier.semantics { })
            {
                AndroidView(
                    modifier = Modifier
                        .matchParentSize()
                        .background(Color.LightGray, RoundedCornerShape(12.dp)),
                    factory = { context ->
                        WebView(context).apply {
                            // Set the background color to transparent
                            setBackgroundColor(
                                ContextCompat.getColor(
                                    mycontext,
                                    android.R.color.transparent
                                )
                            )
                            // The empty WebViewClient keeps page navigation inside this WebView
                            // instead of handing it to an external browser.
                            webChromeClient = WebChromeClient()
                            webViewClient = object : WebViewClient() {}

                            settings.apply {
                                javaScriptEnabled =
                                    true
                                domStorageEnabled = true
                                mixedContentMode = 0
                                // Lets embedded players start media without the user first tapping
                                // inside the WebView.
                                mediaPlaybackRequiresUserGesture = false
                            }
                        }
                    },
                    update = {
                        if (oEmbedData.value != null) {
                            // Runs on each update while the state holds HTML. The embed code from
                            // VideoUtils is loaded with the provider URL as base URL, so relative
                            // resources resolve against the provider. That URL is read from the
                            // message, which was set together with the state.
                            oEmbedData.value?.html?.let { html ->
                                it.loadDataWithBaseURL(
                                    messageChat.oEmbedResponse?.providerUrl,
                                    VideoUtils.getEmbedCode(html),
                                    "text/html",
                                    "UTF-8", null
                                )
                            }
                        }
                    }
                )
            }

        }
    }

}
/**
 * PlayerView's resizeMode and related media3 APIs are marked UnstableApi, so the opt-in is
 * required to compile.
 */
@OptIn(markerClass = [UnstableApi::class])
@Composable
fun VideoPlayerComposable(
    videoUrl: String
) {
    val context = LocalContext.current
    val clicked = remember { mutableStateOf(false) }
    // clicked starts false, so the box wraps its content inside the fixed videoModifier size.
    val boxModifier = if (clicked.value) Modifier.fillMaxSize() else Modifier.wrapContentSize()
    Box(
        modifier = videoModifier.then(boxModifier).semantics { }
    ) {
        // The factory runs once per view instance. It builds a new ExoPlayer, prepares the URL and
        // starts playback as soon as it is ready. RESIZE_MODE_FILL stretches the video to the box
        // rather than letterboxing it.
        AndroidView(
            factory = {
                // on below line initializing our player view
                PlayerView(it).apply {

                    // on below line initializing our players.
                    val player = ExoPlayer.Builder(context).build()

                    // on below line creating a new media item.
                    val mediaItem = MediaItem.fromUri(videoUrl)

                    // on below line setting our player source.
                    player.setMediaItem(mediaItem)
                    // on below line we are preparing our player.
                    player.prepare()
                    // on below line we are playing when ready.
                    player.playWhenReady = true
                    // on below line setting resize mode.
                    resizeMode =
                        AspectRatioFrameLayout.RESIZE_MODE_FILL

                    // on below line setting our player to exo player view.
                    this.player = player
                }
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = {
                it.player?.release()
                it.player = null
            },
            update = {
                it.player?.let { player ->
                    val mediaItem =
                        MediaItem.fromUri(videoUrl)
                    // Each update re-applies videoUrl, so a new URL replaces the current item. The
                    // same URL is also set and prepared again on every update pass.
                    player.setMediaItem(mediaItem)
                    player.prepare()
                    player.playWhenReady = true
                }
            },
        )
    }
}
