/*
 * Draws a small round, raised button with a left or right chevron that moves a pager one page back
 * or forward when tapped. The isRight flag picks the icon, the accessibility label, the test tag
 * and the direction of the scroll. The scroll runs in the caller's coroutine scope and stops at
 * the first and last pages.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.R

private val imageContentDescription = "image"

@Composable
fun ScrollButton(
    listSize: Int,
    state: PagerState,
    scope: CoroutineScope,
    isRight: Boolean
) {
    val size = 36.dp
    val shape = CircleShape
    Surface(
        modifier = Modifier
            .size(size)
            .semantics {
                // Both the spoken label and the test tag follow isRight, so each direction can be
                // found on its own by screen readers and by UI tests.
                contentDescription = if (isRight) "Next image" else "Previous image"
                testTag = if (isRight) "next_button" else "previous_button"
            }
            .clickable {
                // scrollToPage is a suspend function, so the click handler launches it in the
                // given scope instead of calling it directly.
                scope.launch {
                    // The checks keep the target page inside the pager: with pageCount 3 and
                    // currentPage 2, a right tap does nothing, and a left tap on page 0 does
                    // nothing.
                    if (isRight && state.currentPage < state.pageCount - 1) {
                        state.scrollToPage(state.currentPage + 1)
                    } else if (!isRight && state.currentPage > 0) {
                        state.scrollToPage(state.currentPage - 1)
                    }
                }
            },
        shape = shape,
        elevation = 6.dp
    ) {
        // The chevron drawable is chosen by isRight, matching the direction of the scroll.
        Image(
            imageVector = ImageVector.vectorResource(id = if (isRight) R.drawable.kindly_ic_chevron_right else R.drawable.kindly_ic_chevron_left),
            contentDescription = if (isRight) "Next" else "Previous",
            contentScale = ContentScale.Inside
        )
    }
}
