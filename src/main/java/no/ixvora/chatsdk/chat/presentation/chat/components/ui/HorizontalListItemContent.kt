/*
 * Renders one card of a horizontal image list for a given index. It reads that entry's fields,
 * builds an image loader that carries the auth token, and wraps a Card that hands its body to
 * HorizontalListCardContent. The list row calls the instance like a function with its index.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui

import android.os.Build
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel
import no.ixvora.chatsdk.chat.presentation.theme.White
import no.ixvora.chatsdk.chat.sdk.data.entity.ImageItem

class HorizontalListItemContent(
  private val items: List<ImageItem>,
  private val list: List<ImageItem>,
  private val authToken: String,
  private val itemWidth: Dp,
  private val imageSize: Int,
  private val message: MessageChat,
  private val viewModel: ChatViewModel,
  private val onNavigateToDetailsImage: (String) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int) {
    val item = items[i]
    // A missing URL or title becomes an empty string, while description and linkUrl stay nullable.
    val imageUrl = list[i].imageUrl ?: ""
    val title = list[i].title ?: ""
    val description = list[i].description
    val context = LocalContext.current
    val linkUrl = list[i].linkUrl

    // Keyed on authToken, so the loader is rebuilt only when the token changes, not on every
    // recomposition.
    val loader = remember(authToken) {
      ImageLoader.Builder(context)
        .components {
          // API 28 and up decode through ImageDecoder; older devices fall back to the GIF decoder.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) add(ImageDecoderDecoder.Factory())
          else add(GifDecoder.Factory())
        }
        .okHttpClient(HttpClientProvider(authToken))
        .build()
    }

    Box(
      modifier = Modifier.width(itemWidth).fillMaxHeight(),
      contentAlignment = Alignment.TopStart
    ) {
      Card(
        modifier = Modifier
          .fillMaxWidth()
          .testTag("image_card_${i + 1}")
          .semantics(properties = remember(i) { ImageCardDescription(i) }),
        shape = RoundedCornerShape(6.dp),
        colors = CardDefaults.cardColors(containerColor = White),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        content = { with(HorizontalListCardContent(
          title,
          description,
          imageSize,
          linkUrl,
          context,
          list,
          i,
          message,
          viewModel,
          imageUrl,
          loader,
          onNavigateToDetailsImage
        )) { invoke() } }
      )
    }
  }
}
