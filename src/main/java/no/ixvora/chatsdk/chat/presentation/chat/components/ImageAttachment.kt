/*
 * Shows a chat image attachment as a fixed 178 dp square card at the end of a full-width row,
 * loading the picture from its URL with Coil and cropping it to fill the card. Tapping the card
 * hands the same URL to the navigation callback, so the caller decides how the full-size view is
 * shown. A zoom icon sits over the top-end corner as a visual hint, while the card's semantics
 * carry the spoken description and test tag.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import android.os.Build
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.request.ImageRequest
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.presentation.theme.Dimens
import no.ixvora.chatsdk.chat.presentation.theme.Gray20
import no.ixvora.chatsdk.chat.presentation.theme.White20

@Composable
fun ImageAttachment(
    imageUrl: String,
    onNavigateToDetailsImage: (String) -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = Dimens.padding_6)
    ) {
        // CenterEnd alignment pushes the card to the trailing edge of the full-width Box, so the
        // row's width decides where the card sits, not its size.
        Card(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .height(178.dp)
                .width(178.dp)
                .clickable{
                    // The URL is passed back unchanged, so the detail screen loads the same
                    // address the thumbnail used.
                    onNavigateToDetailsImage(imageUrl)
                }
                .semantics {
                    testTag = "card_image_attachment"
                    contentDescription = "Image attachment, tap to view full size"
                },
            shape = RoundedCornerShape(Dimens.rounded_4),
            backgroundColor = Color.White,
            border =  BorderStroke(1.dp, Gray20),
            elevation = 1.dp,
        ) {
            val context = LocalContext.current
            // Animated images: ImageDecoder on API 28+, GifDecoder below
            val imageLoader = ImageLoader.Builder(context)
                .components {
                    // ImageDecoderDecoder relies on the platform ImageDecoder class, which exists
                    // only from API 28, so older devices need the GIF-only decoder.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        add(ImageDecoderDecoder.Factory())
                    } else {
                        add(GifDecoder.Factory())
                    }
                }
                .build()
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top
            ) {
                Box (Modifier.fillMaxWidth())  {
                    // Crop scales the image to cover the whole card and trims the overflow: a
                    // 400x200 image scales by max(178/400, 178/200) = 0.89 to 356x178 dp, losing
                    // 89 dp on each side.
                    AsyncImage(
                        model = ImageRequest.Builder(LocalContext.current)
                            .data(imageUrl)
                            .crossfade(true)
                            .build(),
                        contentDescription = "Image attachment",
                        imageLoader = imageLoader,
                        modifier = Modifier
                            .fillMaxSize()
                            .semantics {
                                testTag = "image_attachment"
                            },
                        contentScale = ContentScale.Crop
                    )
                    // The padding comes before background, so White20 fills only the inner 32x32
                    // dp of this 44 dp box, and the 24 dp icon is centred in that tinted square.
                    Box(
                        Modifier.align(Alignment.TopEnd).width(44.dp).height(44.dp)
                            .padding(
                            top = 12.dp,
                            end = 12.dp
                        ).background(White20)
                    ){
                        // The icon has no content description because it is decorative; the card's
                        // semantics already describe the tap action.
                        Icon(
                            painter = painterResource(id = R.drawable.kindly_ic_zoom),
                            contentDescription = null,
                            modifier = Modifier.align(Alignment.Center) .width(24.dp).height(24.dp)
                        )
                    }
                }
            }
        }
    }
}
