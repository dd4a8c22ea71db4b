/*
 * Shows a popup menu of text labels under an anchor while expanded is true, and shows nothing
 * otherwise. The caller owns the open state: the menu only calls onDismissRequest after a back
 * press, a tap outside or an item click. An item click first reports the item's index, then
 * dismisses. Each item, and the menu surface as a whole, gets a test tag and a content description
 * for tests and accessibility.
 */
package no.ixvora.chatsdk.chat.presentation.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties

@Composable
fun KindlyDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    items: List<String>,
    onItemClick: (Int) -> Unit,
    containerColor: Color,
    itemTextColor: (Int) -> Color,
    itemTestTag: (index: Int) -> String = { index -> "menu_item_$index" },
    testTag: String = "dropdown_topbar_menu",
) {
    // Returning here removes the Popup from composition, so the caller must set expanded to false
    // in onDismissRequest, or the menu stays open.
    if (!expanded) return

    // The position provider is remembered with no keys because it captures no parameters, so one
    // instance serves every recomposition.
    Popup(
        popupPositionProvider =
            remember {
                // Right-aligns the popup with the anchor, places it below the anchor and keeps it inside the window.
                object : PopupPositionProvider {
                    override fun calculatePosition(
                        anchorBounds: IntRect,
                        windowSize: IntSize,
                        layoutDirection: LayoutDirection,
                        popupContentSize: IntSize,
                    ): IntOffset {
                        // Example: anchor right = 1000 px, popup width = 300 px and window width =
                        // 1080 px give x = 700, which lies within 0..780. An anchor right of 200
                        // gives -100, which is clamped to 0. coerceAtLeast(0) keeps the upper
                        // bound at or above the lower bound when the popup is wider than the
                        // window, because coerceIn throws otherwise.
                        val x =
                            (anchorBounds.right - popupContentSize.width)
                                .coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
                        // When the popup would run past the bottom of the window, y is lifted to
                        // windowHeight - popupHeight, so the popup can then cover the anchor.
                        val y =
                            (anchorBounds.bottom)
                                .coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0))
                        return IntOffset(x, y)
                    }
                }
            },
        onDismissRequest = onDismissRequest,
        properties =
            PopupProperties(
                focusable = true,
                dismissOnBackPress = true,
                dismissOnClickOutside = true,
            ),
    ) {
        Surface(
            modifier =
                Modifier
                    .widthIn(min = 180.dp, max = 280.dp)
                    .semantics {
                        this.testTag = testTag
                        contentDescription = "Menu options"
                    },
            shape = RoundedCornerShape(8.dp),
            color = containerColor,
            tonalElevation = 4.dp,
            shadowElevation = 8.dp,
        ) {
            // Capping the height at 600 dp and adding verticalScroll lets long item lists scroll
            // instead of growing beyond the window.
            Column(
                modifier =
                    Modifier
                        .heightIn(max = 600.dp)
                        .verticalScroll(rememberScrollState())
                        .padding(vertical = 4.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                items.forEachIndexed { index, label ->
                    Text(
                        text = label,
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The selection is reported before the dismiss request, so the
                                    // caller handles the choice while the menu is still open.
                                    onItemClick(index)
                                    onDismissRequest()
                                }.padding(horizontal = 16.dp, vertical = 10.dp)
                                .semantics {
                                    // With the default lambda the tags read menu_item_0,
                                    // menu_item_1 and so on, matching each item's position in
                                    // items.
                                    this.testTag = itemTestTag(index)
                                    contentDescription = label
                                },
                        color = itemTextColor(index),
                        fontSize = 14.sp,
                    )
                }
            }
        }
    }
}
