/*
 * Renders a feedback rating picker: a centered title above tappable emoji images with optional
 * labels, laid out either as an equal-width row or as a wrapping grid of fixed-width cells.
 * EmojiSelectionView keeps the selected position in local Compose state and draws every unselected
 * item dimmed and shrunk. On a tap it stores the new position, then hands the tapped EmojiItem to
 * the caller's onSelection. EmojiImage loads each picture from its URL through Coil and adds an
 * SVG decoder when the URL ends in .svg.
 */
package no.ixvora.chatsdk.chat.presentation.feedback.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil.compose.rememberAsyncImagePainter
import coil.decode.SvgDecoder
import coil.request.ImageRequest

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ColorUtils
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor

/**
 * Log tag shared by the verbose layout messages below.
 */
private const val TAG="EmojiSelectionView"

/**
 * Takes the title, items and rating system from data, an optional starting selection given as a
 * position in data.items, and a callback that runs on every tap. A tap on the item already
 * selected fires the callback again, and tapping never clears the selection.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EmojiSelectionView(
    data: EmojiSelectionData,
    selectedIndex: Int? = null,
    onSelection: (EmojiItem) -> Unit
) {
    // selectedIndex only seeds this state on first composition, and afterwards the state holds the
    // last tapped index. A null or out-of-range index matches no item, so every item draws at 0.5
    // alpha and 0.8 scale.
    val state = remember { mutableStateOf(selectedIndex) }

    // Check if we're using rating system of 5 (for horizontal row layout)
    val isFiveItemLayout = data.ratingSystem == 5
    // The layout is chosen by ratingSystem, not by item count: a ratingSystem of 5 with 4 items
    // still uses the row and gives each item a quarter of the width. This log line runs whenever
    // the function recomposes.
    Logger.log(LogLevelEnum.VERBOSE, TAG, "🔍 ratingSystem: ${data.ratingSystem}, isFiveItemLayout: $isFiveItemLayout, items count: ${data.items.size}")

    // Text color readable against the background color
    val backgroundColorRender = ColorKindly.getKindlyColor(ItemColor.ColorBackground)
    // The result is reused for the title and for every label in both layouts.
    val textColorEmojiSelection = ColorUtils.readableTextColor(
        backgroundColorRender,
        Color.White,
        Color.Black
    )

    // The 8dp horizontal padding on each side narrows the space both layouts share, so a
    // 360dp-wide parent leaves 344dp for the items.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = 8.dp, vertical = 0.dp) // No vertical padding
            .semantics(mergeDescendants = false) {
                // Each item below adds its own tag, emoji_item_ plus its position.
                // mergeDescendants = false keeps the items as separate accessibility nodes rather
                // than one merged node.
                testTag = "feedback_emoji_selection"
                contentDescription = "Emoji rating selection"
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Title
        Text(
            text = data.title,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 8.dp),
            color = textColorEmojiSelection,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.h6
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (isFiveItemLayout) {
                // Row layout for 5-item rating system - ensures equal spacing
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Logger.log(LogLevelEnum.VERBOSE, TAG, "📐 Using Row for 5-item layout")
                    // weight(1f) splits the row width evenly over however many items there are, so
                    // 344dp over 5 items gives each 68.8dp whatever the label length. Because the
                    // weights fill the whole row, SpaceEvenly has no spare space left to share.
                    data.items.forEachIndexed { index, item ->
                        val isSelected = state.value == index
                        // scale only changes drawing, not measured size, so a change of selection
                        // does not move the neighbouring items.
                        val itemAlpha = if (isSelected) 1f else 0.5f
                        val itemScale = if (isSelected) 1.0f else 0.8f

                        Column(
                            modifier = Modifier
                                .weight(1f) // Equal weight for each item = equal spacing
                                .scale(itemScale)
                                .semantics(mergeDescendants = false) {
                                    // The description carries the selection state, so a screen
                                    // reader reads the item text followed by selected or not
                                    // selected.
                                    testTag = "emoji_item_$index"
                                    contentDescription = if (isSelected) {
                                        "${item.text}, selected"
                                    } else {
                                        "${item.text}, not selected"
                                    }
                                }
                                .clickable {
                                    // The index is stored before the callback, so the highlight
                                    // moves on the next recomposition whatever onSelection does.
                                    // Selection goes by position, so two items with equal content
                                    // stay distinct.
                                    state.value = index
                                    onSelection(item)
                                },
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Emoji image
                            Box(
                                modifier = Modifier
                                    .size(35.dp)
                                    .alpha(itemAlpha)
                            ) {
                                // The Box above already applies itemAlpha, so EmojiImage draws at
                                // full alpha. An unselected image here shows at 0.5, as in the
                                // FlowRow branch.
                                EmojiImage(item.imageUrl, item.text, 1f)
                            }

                            // Label
                            if (item.showRating) {
                                // Labels appear only when showRating is set. Long text is cut
                                // after two lines with an ellipsis, and the 4dp side padding keeps
                                // neighbouring labels apart.
                                Text(
                                    text = item.text,
                                    modifier = Modifier
                                        .alpha(itemAlpha)
                                        .padding(horizontal = 4.dp, vertical = 0.dp),
                                    color = textColorEmojiSelection,
                                    textAlign = TextAlign.Center,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 2,
                                    style = MaterialTheme.typography.body2
                                )
                            }
                        }
                    }
                }
            } else {
                // FlowRow layout for other rating systems
                FlowRow(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Logger.log(LogLevelEnum.VERBOSE, TAG, "📐 Using FlowRow for non-5-item layout")
                    // Each cell is a fixed 80dp wide with 4dp between cells, and rows wrap 16dp
                    // apart, each row centered. On 344dp, four cells take 4×80 + 3×4 = 332dp, so a
                    // fifth cell starts a second row.
                    data.items.forEachIndexed { index, item ->
                        val isSelected = state.value == index
                        val itemAlpha = if (isSelected) 1f else 0.5f
                        val itemScale = if (isSelected) 1.0f else 0.8f

                        Column(
                            modifier = Modifier
                                .size(width = 80.dp, height = Dp.Unspecified) // Fixed 80dp width
                                .scale(itemScale)
                                .semantics(mergeDescendants = false) {
                                    testTag = "emoji_item_$index"
                                    contentDescription = if (isSelected) {
                                        "${item.text}, selected"
                                    } else {
                                        "${item.text}, not selected"
                                    }
                                }
                                .clickable {
                                    state.value = index
                                    onSelection(item)
                                },
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Emoji image
                            Box(
                                modifier = Modifier
                                    .size(35.dp)
                                    .background(Color.Transparent, CircleShape)
                            ) {
                                // Here the dimming is passed into EmojiImage and applied on the
                                // Image itself, rather than on the Box as in the row branch. Both
                                // give the same 0.5 alpha.
                                EmojiImage(item.imageUrl, item.text, itemAlpha)
                            }

                            // Label
                            if (item.showRating) {
                                // The label gets the same 80dp width as its cell, so centered text
                                // wraps inside the cell before the two-line ellipsis applies.
                                Text(
                                    text = item.text,
                                    modifier = Modifier
                                        .alpha(itemAlpha)
                                        .size(width = 80.dp, height = Dp.Unspecified),
                                    color = textColorEmojiSelection,
                                    textAlign = TextAlign.Center,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 2,
                                    style = MaterialTheme.typography.body2
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one emoji from a URL, dimmed by alpha, and fits it inside the caller's bounds (35dp in
 * both layouts) while keeping its aspect ratio.
 */
@Composable
fun EmojiImage(imageUrl: String, contentDescription: String, alpha: Float) {
    val context = LocalContext.current
    // The SVG test looks only at the end of the URL text and ignores case: "a.SVG" matches, while
    // "a.svg?v=2" takes the default path.
    val isSvg = imageUrl.endsWith(".svg", ignoreCase = true)

    // Coil decodes SVG only with a decoder such as SvgDecoder.Factory, so SVG URLs get an explicit
    // request. Other URLs go straight to rememberAsyncImagePainter with Coil's default decoders.
    val painter = if (isSvg) {
        // Use Coil with SvgDecoder for SVG images
        rememberAsyncImagePainter(
            ImageRequest.Builder(context)
                .data(imageUrl)
                .decoderFactory(SvgDecoder.Factory())
                .build()
        )
    } else {
        // Use regular image loading for non-SVG
        rememberAsyncImagePainter(imageUrl)
    }

    Image(
        painter = painter,
        contentDescription = contentDescription,
        modifier = Modifier.alpha(alpha),
        contentScale = ContentScale.Fit
    )
}
