/*
 * Shows one image full screen on a black background and loads it through a Coil image loader set
 * up inside the composable. It records a screen view and reads the session token from the isolated
 * Koin context. That token goes into an OkHttp network interceptor, which adds it as a header only
 * on requests to the chat service host or its subdomains. The loader decodes GIFs with the
 * platform ImageDecoder on API 28 and above, and with Coil's GifDecoder below that. The request
 * turns on network, disk and memory caching, shows a frame drawable on failure, and logs when
 * loading starts, fails or succeeds.
 */
package no.ixvora.chatsdk.chat.presentation.imagedetails

import no.ixvora.chatsdk.chat.core.config.Config
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.semantics.contentDescription
import coil.ComponentRegistry
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.request.CachePolicy
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import no.ixvora.chatsdk.chat.KoinServiceLocator
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import okhttp3.OkHttpClient

private const val TAG = "ImageDetailsScreen"

private const val imageDetailsContentDescription = "ImageDetails"

@Composable
fun ImageDetailsScreen(url: String) {
    // Keyed on Unit, the effect runs once when the screen enters composition, so recompositions do
    // not record extra views.
    LaunchedEffect(Unit) { MetricsService.trackScreenView("image_details") }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.black))
            .wrapContentSize(Alignment.Center)
            .semantics {
                testTag = "screen_image_details"
                contentDescription = "Full screen image view"
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val context = LocalContext.current

        // Get the session token for authentication
        val session = KoinServiceLocator.getKoin(MyIsolatedKoinContext).get<Session>()
        // The token is read again on every composition and keys the remembered client initializer
        // below.
        val kindlyToken = session.kindlyToken

        // Create ImageLoader with GIF decoding and an authentication interceptor
        val imageLoaderBuilder = ImageLoader.Builder(context)
        val componentsBuilder = ComponentRegistry.Builder()
        // Android's ImageDecoder only exists from API 28 (P), so older devices fall back to Coil's
        // own GIF decoder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            componentsBuilder.add(ImageDecoderDecoder.Factory())
        } else {
            componentsBuilder.add(GifDecoder.Factory())
        }
        imageLoaderBuilder.components(componentsBuilder.build())

        // Only the OkHttp initializer lambda is remembered. Because it is keyed on kindlyToken, a
        // new token yields a new lambda whose interceptor captures that token.
        val imageLoader = imageLoaderBuilder
            .okHttpClient(
                initializer = remember(kindlyToken) {
                    {
                        // OkHttp calls network interceptors once for each network request,
                        // redirect hops included. The host check below therefore runs again on
                        // every URL in a redirect chain, not just on the first.
                        OkHttpClient.Builder()
                            .followRedirects(true)
                            .followSslRedirects(true)
                            .addNetworkInterceptor { chain ->
                                val originalRequest = chain.request()
                                val urlString = originalRequest.url.toString()
                                val host = originalRequest.url.host
                                // The service host is worked out on every request from the address
                                // that Config.address returns. URI.host strips the scheme and
                                // path, leaving only the host name.
                                val serviceHost = java.net.URI(Config.address("https://bot.chat-service.example/")).host
                                // Suppose serviceHost is bot.chat-service.example. Then
                                // bot.chat-service.example matches exactly, and
                                // img.bot.chat-service.example matches through the dotted suffix.
                                // xbot.chat-service.example does not match, because the suffix
                                // check needs the leading dot.
                                val isChatServiceHost = host == serviceHost ||
                                    host.endsWith(".$serviceHost")
                                // An empty token adds no header, even when the host matches.
                                if (isChatServiceHost && kindlyToken.isNotEmpty()) {
                                    Logger.log(
                                        LogLevelEnum.VERBOSE,
                                        TAG,
                                        "imageDetailsScreen: Adding auth header for URL: $urlString"
                                    )
                                    // The header is added to a copy built from the original
                                    // request. That copy is what gets passed on to the chain.
                                    val authenticatedRequest = originalRequest.newBuilder()
                                        .addHeader("kindly-chatbubble-token", kindlyToken)
                                        .build()
                                    chain.proceed(authenticatedRequest)
                                } else {
                                    Logger.log(
                                        LogLevelEnum.VERBOSE,
                                        TAG,
                                        "imageDetailsScreen: No auth header for URL: $urlString"
                                    )
                                    chain.proceed(originalRequest)
                                }
                            }
                            .build()
                    }
                }
            )
            .build()

        // Create the image request with caching enabled and load logging
        val request = ImageRequest.Builder(LocalContext.current)
            .data(url)
            .crossfade(true)
            .networkCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .error(R.drawable.kindly_ic_frame)
            .listener(object : ImageRequest.Listener {
                override fun onStart(request: ImageRequest) {
                    Logger.log(
                        LogLevelEnum.VERBOSE,
                        TAG,
                        "imageDetailsScreen: Loading started for: $url"
                    )
                }

                override fun onCancel(request: ImageRequest) {
                }

                // Both the URL and the exception message are logged at VERBOSE level.
                override fun onError(request: ImageRequest, result: ErrorResult) {
                    Logger.log(
                        LogLevelEnum.VERBOSE,
                        TAG,
                        "imageDetailsScreen: Image failed to load: $url"
                    )
                    Logger.log(
                        LogLevelEnum.VERBOSE,
                        TAG,
                        "imageDetailsScreen: Error details: ${result.throwable.message}"
                    )
                    // The stack trace also goes to standard error, in addition to the Logger
                    // output.
                    result.throwable.printStackTrace()
                }

                override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                    Logger.log(
                        LogLevelEnum.VERBOSE,
                        TAG,
                        "imageDetailsScreen: Image loaded successfully: $url"
                    )
                }
            })
            .build()

        // The request is passed as the model together with the custom loader, so the token
        // interceptor and the decoders above apply. ContentScale.Fit scales the image to fit
        // inside the full width while keeping its aspect ratio.
        AsyncImage(
            model = request,
            contentDescription = imageDetailsContentDescription,
            imageLoader = imageLoader,
            modifier = Modifier
                .fillMaxWidth()
                .semantics {
                    testTag = "image_full_view"
                },
            contentScale = ContentScale.Fit,
        )
    }
}
