/*
 * Draws one page of a horizontal image card list. The page shows a cropped image with a zoom
 * button and, when a link is given, a link button on top of it. Below the image comes an optional
 * white block with a title and description that opens the link, followed by the buttons of the
 * page's ImageItem. All inputs are held as fields, and invoke composes these parts in that fixed
 * order from top to bottom. Taps go to onNavigateToDetailsImage for zoom, to OpenLinkAction for
 * links, and to ButtonClickAction, which gets the view model and message, for buttons.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.domain.entites.ButtonChat
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel
import no.ixvora.chatsdk.chat.presentation.theme.White20
import no.ixvora.chatsdk.chat.sdk.data.entity.ImageItem

/**
 * Holds one card's data for composition. page picks the entry of list whose buttons are drawn,
 * while the image itself comes from imageUrl and not from that entry.
 */
class HorizontalListCardContent(
    private val title: String,
    private val description: String?,
    private val imageSize: Int,
    private val link: String?,
    private val context: Context,
    private val list: List<ImageItem>,
    private val page: Int,
    private val message: MessageChat?,
    private val viewModel: ChatViewModel?,
    private val imageUrl: String,
    private val loader: ImageLoader,
    private val onNavigateToDetailsImage: (String) -> Unit
) {
    /**
     * A member extension operator, so a caller needs this card and a ColumnScope in scope together
     * to call it. Each recomposition rebuilds the image request and every button's click action
     * from the fields.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // This one flag decides both the image height cut and whether the text block is drawn, so
        // the two always agree. For example, an empty title with a null description gives false:
        // the image keeps its full imageSize and no text block appears.
        val hasText = title.isNotEmpty() || !description.isNullOrEmpty()

        // Worked height: with imageSize 200 and some text, the image box is 200 minus 54, which is
        // 146dp. Without text it stays 200dp.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top
        ) {
            // The image gives up part of its height when a text block is shown below it
            Box(
                modifier = Modifier
                    .height((if (hasText) imageSize - 54 else imageSize).dp)
                    .clip(
                        RoundedCornerShape(
                            topStart = 0.dp, topEnd = 0.dp,
                            bottomEnd = 6.dp, bottomStart = 6.dp
                        )
                    )
            ) {
                // Coil loads imageUrl through the given loader with network, disk and memory
                // caching on, and shows kindly_ic_frame if the load fails. ImageLoadLogger
                // receives the request's load events, and Crop fills the box, cutting off
                // whichever side overflows.
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(imageUrl)
                        .crossfade(true)
                        .networkCachePolicy(CachePolicy.ENABLED)
                        .diskCachePolicy(CachePolicy.ENABLED)
                        .memoryCachePolicy(CachePolicy.ENABLED)
                        .error(R.drawable.kindly_ic_frame)
                        .listener(
                            ImageLoadLogger(imageUrl, imageUrl, imageUrl)
                        )
                        .build(),
                    contentDescription = "image",
                    imageLoader = loader,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )

                // Modifier order matters here. The 24dp box is clipped, then 6dp of padding on top
                // and end leaves an 18 by 18 inner area. Only that inner area gets the White20
                // background and the click that passes imageUrl on for the details view.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .width(24.dp)
                        .height(24.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .padding(start = 0.dp, top = 6.dp, end = 6.dp, bottom = 0.dp)
                        .background(White20)
                        .clickable{ onNavigateToDetailsImage(imageUrl)}
                ) {
                    // The 16dp zoom icon is centred inside the padded 18dp area, not the full 24dp
                    // box.
                    Icon(
                        painter = painterResource(id = R.drawable.kindly_ic_zoom),
                        contentDescription = "image",
                        modifier = Modifier
                            .align(Alignment.Center)
                            .width(16.dp)
                            .height(16.dp))

                }
                // A null or blank link draws no link button over the image.
                if (!link.isNullOrBlank()){
                    // Unlike the zoom box, clickable comes before padding here, so the whole 24dp
                    // box is tappable. The circle clip and background cover only the 18dp left
                    // after the 6dp start and bottom padding.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .size(24.dp)
                            .clickable(onClick = OpenLinkAction(link, context))
                            .padding(start = 6.dp, bottom = 6.dp)
                            .clip(CircleShape)
                            .background(White20)
                    ){
                        Icon(
                            painter = painterResource(id = R.drawable.kindly_ic_frame),
                            contentDescription ="image",
                            modifier = Modifier
                                .align(Alignment.Center)
                                .size(16.dp)
                        )
                    }
                }
            }
            if (hasText) {
                // The whole text block is a single tap target that passes link, as given, to
                // OpenLinkAction.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(androidx.compose.ui.graphics.Color.White)
                        .clickable(onClick = OpenLinkAction(link, context)),
                    verticalArrangement = Arrangement.Top
                ) {
                    if (title.isNotEmpty()) {
                        Text(
                            text = title,
                            modifier = Modifier.padding(start = 8.dp, top = 8.dp, end = 8.dp),
                            color = androidx.compose.ui.graphics.Color.Black,
                            fontSize = 14.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // The description gets 8dp of top padding only when no title sits above it,
                    // because the title already brings its own 8dp top padding.
                    if (!description.isNullOrEmpty()) {
                        Text(
                            text = description,
                            modifier = Modifier.padding(top = if (title.isNotEmpty()) 0.dp else 8.dp, start = 8.dp, end = 8.dp, bottom = 8.dp),
                            color = androidx.compose.ui.graphics.Color.Gray,
                            fontSize = 12.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    } else {
                        // Takes the place of the description's 8dp bottom padding, so a title
                        // shown alone still has 8dp beneath it.
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                }

            }
            // page must be a valid index into list; get throws IndexOutOfBoundsException
            // otherwise, even when no buttons would end up drawn.
            val buttons = list.get(page).buttons
            // ButtonClickAction needs both the message and the view model. If either is null, or
            // the buttons are null or empty, the whole button column is left out.
            if (buttons != null && buttons.isNotEmpty() && message != null && viewModel != null) {

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(androidx.compose.ui.graphics.Color.White)
                        .padding(vertical = 4.dp),
                    verticalArrangement = Arrangement.Top
                ) {
                    // Each item is copied field by field into a ButtonChat, with the two trailing
                    // positional arguments set to false and null. The buttons are then drawn full
                    // width in list order.
                    buttons.forEach { it ->
                        val button = ButtonChat(
                            id = it.id,
                            buttonType = it.buttonType,
                            languageCode = it.languageCode,
                            label = it.label,
                            value = it.value,
                            index = it.index,
                            createdAt = it.createdAt,
                            updatedAt = it.updatedAt,
                            isActive = it.isActive,
                            hideOutsideBusinessHours = it.hideOutsideBusinessHours,
                            false,
                            null
                        )
                        // onClick is a ButtonClickAction built during composition; Compose runs it
                        // on click.
                        OutlinedButton(
                            onClick = ButtonClickAction(context, button, viewModel, message),
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(6.dp),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = androidx.compose.ui.graphics.Color.Black, containerColor = androidx.compose.ui.graphics.Color.White),
                            border = BorderStroke(1.dp, androidx.compose.ui.graphics.Color.LightGray),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                            content = { ButtonChatContent(button) }
                        )
                    }
                }
            }
        }
    }
}
