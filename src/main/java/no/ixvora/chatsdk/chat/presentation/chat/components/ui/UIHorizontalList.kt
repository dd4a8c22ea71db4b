/*
 * Shows a list of image items as a horizontally paged carousel inside a chat message, pushed
 * toward the end or the start of the screen depending on whether the message is the user's own.
 * Each page is a card that loads its picture through a Coil image loader; the loader's OkHttp
 * interceptor attaches an auth token header only for one host family. A card can also show a
 * title, a description and a link button. Tapping a card hands the image URL to the caller's
 * callback, and overlaid scroll buttons share the pager state and coroutine scope, appearing only
 * when a page exists in their direction.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui

import android.os.Build
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.request.CachePolicy
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.common.LinkHandler
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.presentation.theme.Gray20
import no.ixvora.chatsdk.chat.presentation.theme.White
import no.ixvora.chatsdk.chat.presentation.theme.White20
import no.ixvora.chatsdk.chat.sdk.data.entity.ImageItem
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Log tag used by every Logger call in this file.
 */
private const val TAG = "UIHorizontalList"
/**
 * The same content description is shared by the main image and both overlay icons, so the icons
 * cannot be told apart by it.
 */
private const val imageContentDescription = "image"

/**
 * Draws the carousel for one message; imageSize is the height in dp of the whole carousel, and
 * testTag tags the outer Box. It logs the chosen alignment and padding at verbose level on every
 * recomposition.
 */
@Composable
fun HorizontalList(
    list: List<ImageItem>,
    imageSize: Int,
    onNavigateToDetailsImage: (String) -> Unit,
    isMine: Boolean = false,
    authToken: String? = null,
    testTag: String = ""
) {
    Logger.log(LogLevelEnum.VERBOSE, TAG, "horizontalList Received isMine = $isMine")
    Logger.log(
        LogLevelEnum.VERBOSE,
        TAG,
        "horizontalList Will use alignment = ${if (isMine) "CenterEnd" else "CenterStart"}"
    )
    Logger.log(
        LogLevelEnum.VERBOSE,
        TAG,
        "horizontalList Will use contentPadding = ${if (isMine) "start padding" else "end padding"}"
    )
    // The page count is read lazily through the lambda, so the pager follows the current list
    // size; an empty list gives zero pages.
    val pagerState = rememberPagerState(pageCount = { list.size })
    val coroutineScope = rememberCoroutineScope()
    // Screen width in dp, used only to derive the side padding below.
    val screenWidth = LocalConfiguration.current.screenWidthDp.toFloat()

    // Own messages hug the end edge and others hug the start edge, matching the usual chat bubble
    // sides.
    val alignment = if (isMine) Alignment.CenterEnd else Alignment.CenterStart
    // Half the screen width is reserved on the side away from the sender, so each page fills at
    // most the other half. With a 400dp wide screen and isMine true, 200dp of start padding is set
    // and pages sit in the right half.
    val contentPadding =
        if (isMine) PaddingValues(start = (screenWidth / 2).dp) else PaddingValues(end = (screenWidth / 2).dp)
    // The Box lets the scroll buttons be drawn on top of the pager and aligned to its edges.
    Box(modifier = Modifier.testTag(testTag)) {
        // Height is fixed to imageSize, with 6dp between pages so a neighbouring page can peek
        // into view.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .padding(top = 6.dp, bottom = 12.dp)
                .height(imageSize.dp)
                .fillMaxWidth()
                .align(alignment)
                .testTag("image_carousel")
                .semantics {
                    contentDescription = "Image carousel"
                },
            contentPadding = contentPadding,
            pageSpacing = 6.dp
        ) { page ->
            val image = list[page].imageUrl ?: ""
            // A null title becomes empty, and the title block below is shown only for a non-empty
            // title.
            val title = list[page].title ?: ""
            // Description stays nullable; it is drawn only when non-null and only inside the title
            // block, so a description without a title is never shown.
            val description = list[page].description
            val context = LocalContext.current
            // A link that is null or blank hides the link button on the image.
            val link = list[page].linkUrl

            // Create ImageLoader with auth interceptor
            val imageLoader = remember(authToken) {
                // Built inside remember keyed on authToken, so the loader and its OkHttp client
                // are rebuilt only when the token changes, not on every recomposition of this
                // page.
                ImageLoader.Builder(context)
                    .components {
                        // From Android 9 (API 28) the platform ImageDecoder is used for animated
                        // images; older versions fall back to Coil's GIF decoder.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            add(ImageDecoderDecoder.Factory())
                        } else {
                            add(GifDecoder.Factory())
                        }
                    }
                    .okHttpClient {
                        // Redirects, including HTTP to HTTPS and back, are followed, and the
                        // interceptor runs again for each redirected request.
                        OkHttpClient.Builder()
                            .followRedirects(true)
                            .followSslRedirects(true)
                            .addInterceptor(object : Interceptor {
                                override fun intercept(chain: Interceptor.Chain): Response {
                                    val originalRequest = chain.request()
                                    val originalUrl = originalRequest.url.toString()

                                    // Only URLs of the bot host get the auth token header
                                    val host = originalRequest.url.host
                                    // The host must match exactly or end with the dotted suffix,
                                    // so a host that only ends with the same letters but lacks the
                                    // dot does not qualify.
                                    val isBotHost = host == "bot.chatservice.example" ||
                                        host.endsWith(".bot.chatservice.example")
                                    // The header is added only when both checks pass; a null or
                                    // empty token sends the request unchanged even to the matching
                                    // host.
                                    if (isBotHost && !authToken.isNullOrEmpty()) {
                                        Logger.log(LogLevelEnum.VERBOSE, TAG, "image interceptor: Adding auth header for URL: $originalUrl")
                                        // newBuilder copies the original request, and addHeader
                                        // appends to any existing headers rather than replacing
                                        // them.
                                        val newRequest = originalRequest.newBuilder()
                                            .addHeader("kindly-chatbubble-token", authToken)
                                            .build()
                                        return chain.proceed(newRequest)
                                    }

                                    Logger.log(LogLevelEnum.VERBOSE, TAG, "image interceptor: No auth header for URL: $originalUrl")
                                    // Requests to any other host, or without a token, go through
                                    // untouched.
                                    return chain.proceed(originalRequest)
                                }
                            })
                            .build()
                    }
                    .build()
            }

            // The whole card is clickable and reports the image URL, not the link, to the
            // navigation callback; the test tag is 1-based, so page 0 is tagged image_card_1.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("image_card_${page + 1}") // 1-based index for better readability
                    .semantics {
                        contentDescription = "Image card ${page + 1}"
                    }
                    .clickable {
                        onNavigateToDetailsImage(image)
                    },
                shape = RoundedCornerShape(6.dp),
                backgroundColor = White,
                border = BorderStroke(1.dp, Gray20),
                elevation = 1.dp
            ) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top
                ) {
                    // When a title exists, 54dp is taken from the image area for the text block.
                    // With imageSize 200, the image gets 146dp and the title column fills the
                    // remaining 54dp.
                    Box(
                        modifier = Modifier.height(
                            if (title.isNotEmpty()) {
                                (imageSize - 54).dp
                            } else imageSize.dp
                        )
                    ) {
                        // Network, disk and memory caching are all enabled, and a failed load
                        // shows the frame drawable instead. The listener only logs start, success
                        // and failure events.
                        AsyncImage(
                            model = ImageRequest.Builder(LocalContext.current)
                                .data(image)
                                .crossfade(true)
                                .networkCachePolicy(CachePolicy.ENABLED)
                                .diskCachePolicy(CachePolicy.ENABLED) // Enable disk caching
                                .memoryCachePolicy(CachePolicy.ENABLED) // Enable memory caching
                                .error(R.drawable.kindly_ic_frame)
                                .listener(object : ImageRequest.Listener {
                                    override fun onStart(request: ImageRequest) {
                                        Logger.log(LogLevelEnum.VERBOSE, TAG, "image loading started for: $image")
                                    }

                                    override fun onCancel(request: ImageRequest) {
                                    }

                                    // Besides logging the message and the throwable, the stack
                                    // trace is printed to standard error.
                                    override fun onError(request: ImageRequest, result: ErrorResult) {
                                        Logger.log(LogLevelEnum.VERBOSE, TAG, "image failed to load: $image")
                                        Logger.log(LogLevelEnum.VERBOSE, TAG, "error details: ${result.throwable.message}")
                                        Logger.log(LogLevelEnum.VERBOSE, TAG, "error throwable: ${result.throwable}")
                                        result.throwable.printStackTrace()
                                    }

                                    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                                        Logger.log(LogLevelEnum.VERBOSE, TAG, "image loaded successfully: $image")
                                        Logger.log(LogLevelEnum.VERBOSE, TAG, "success result: ${result.drawable}")
                                    }
                                })
                                .build(),
                            contentDescription = imageContentDescription,
                            imageLoader = imageLoader,
                            modifier = Modifier
                                .fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )

                        // Zoom badge in the top end corner, drawn over the image. Because it has
                        // no click handler of its own, it only hints that tapping the card opens
                        // the image.
                        Card(
                            Modifier
                                .align(alignment = Alignment.TopEnd)
                                .width(24.dp)
                                .height(24.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .padding(top = 6.dp, end = 6.dp)
                                .background(White20)
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.kindly_ic_zoom),
                                contentDescription = imageContentDescription,
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .width(16.dp)
                                    .height(16.dp)
                            )
                        }

                        // The link button appears in the bottom start corner only for a non-blank
                        // link.
                        if (!link.isNullOrBlank()) {
                            Card(
                                Modifier
                                    .align(alignment = Alignment.BottomStart)
                                    .size(24.dp)
                                    .clickable {
                                        // The link is opened through LinkHandler with the page's
                                        // context.
                                        LinkHandler.openLink(context, link)
                                    }
                                    .padding(start = 6.dp, bottom = 6.dp)
                                    .clip(CircleShape)
                                    .background(White20)
                            ) {
                                Icon(
                                    painter = painterResource(R.drawable.kindly_ic_frame),
                                    contentDescription = imageContentDescription,
                                    modifier = Modifier.align(Alignment.Center)
                                        .size(16.dp)
                                )
                            }
                        }
                    }


                    // The title block takes the rest of the card's height below the shortened
                    // image box.
                    if (title.isNotEmpty()) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .fillMaxHeight()
                                .background(androidx.compose.ui.graphics.Color.White)
                                .clickable {
                                    // Tapping the text block opens the link when present; this
                                    // check rejects only null or empty links, while the image
                                    // button above also rejects blank ones.
                                    if (!link.isNullOrEmpty()) {
                                        LinkHandler.openLink(context, link)
                                    }
                                },
                            verticalArrangement = Arrangement.Top
                        ) {
                            Text(
                                modifier = Modifier.padding(
                                    start = 8.dp,
                                    top = 8.dp,
                                    end = 8.dp,
                                    bottom = 0.dp
                                ),
                                text = title,
                                color = androidx.compose.ui.graphics.Color.Black,
                                fontSize = 14.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )

                            // The description may wrap to two lines, while the title is kept to
                            // one, both ending with an ellipsis.
                            if (description != null) {
                                Text(
                                    text = description,
                                    modifier = Modifier.padding(
                                        start = 8.dp,
                                        top = 0.dp,
                                        end = 8.dp,
                                        bottom = 8.dp
                                    ),
                                    color = androidx.compose.ui.graphics.Color.Gray,
                                    fontSize = 12.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 2
                                )
                            }
                        }
                    }
                }
            }

        }
        // The forward button shows only when the current page is not the last. With three items it
        // shows on pages 0 and 1 but not on page 2, and an empty list (lastIndex -1) never shows
        // it.
        if (pagerState.currentPage < list.lastIndex) {
            Box(
                modifier = Modifier
                    .padding(end = 16.dp)
                    .align(Alignment.CenterEnd)
            ) {
                ScrollButton(
                    list.size,
                    pagerState,
                    coroutineScope,
                    true
                )
            }
        }
        // The backward button shows on any page after the first, so a single-item carousel shows
        // neither button.
        if (pagerState.currentPage > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 16.dp)
                    .wrapContentSize()
            ) {
                ScrollButton(
                    list.size,
                    pagerState,
                    coroutineScope,
                    false
                )
            }
        }
    }
}
