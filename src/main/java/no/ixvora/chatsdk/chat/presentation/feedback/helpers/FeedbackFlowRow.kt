/*
 * Lays out composable children left to right, starting a new row when the next child would
 * overflow a non-empty row. A remembered MeasurePolicy measures each child with the incoming
 * constraints and groups the children into rows, recording each row's tallest height. A second
 * pass then places them, rerunning the same wrapping test to know when to move down a row. Item
 * and row gaps come from the Dp parameters, converted to pixels.
 */
package no.ixvora.chatsdk.chat.presentation.feedback.helpers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
public fun FlowRowWithoutAccompanist(
    modifier: Modifier = Modifier,
    horizontalGap: Dp = 8.dp,
    verticalGap: Dp = 8.dp,
    content: @Composable () -> Unit,
) {
    // Keyed on both gaps, so the policy is rebuilt only when the spacing changes and not on every
    // recomposition.
    val measurePolicy = remember(horizontalGap, verticalGap) {
        MeasurePolicy { measurables, constraints ->
            val maxWidth = constraints.maxWidth
            val horizontalSpacingPx = horizontalGap.roundToPx()
            val verticalSpacingPx = verticalGap.roundToPx()
            val rowPlaceables = mutableListOf<Placeable>()
            val allPlaceables = mutableListOf<Placeable>()
            val rowHeights = mutableListOf<Int>()

            var currentRowWidth = 0
            var currentRowHeight = 0

            measurables.forEach { measurable ->
                val placeable = measurable.measure(constraints)

                // If the current element doesn't fit in the row, move to the next row
                if (currentRowWidth + placeable.width > maxWidth && rowPlaceables.isNotEmpty()) {
                    allPlaceables.addAll(rowPlaceables)
                    rowHeights.add(currentRowHeight)
                    rowPlaceables.clear()
                    currentRowWidth = 0
                    currentRowHeight = 0
                }

                // Add the current placeable to the current row
                rowPlaceables.add(placeable)
                // The gap is added after every item, so the wrap test includes a trailing gap:
                // with maxWidth 100, gap 8 and a 50 px item, the width becomes 58, and a second 50
                // px item (108) wraps.
                currentRowWidth += placeable.width + horizontalSpacingPx
                currentRowHeight = maxOf(currentRowHeight, placeable.height)
            }

            // Add the last row
            if (rowPlaceables.isNotEmpty()) {
                allPlaceables.addAll(rowPlaceables)
                rowHeights.add(currentRowHeight)
            }

            // Gaps go only between rows, and coerceAtLeast keeps the height at 0 when there are no
            // children.
            val totalHeight =
                rowHeights.sum() + (verticalSpacingPx * (rowHeights.size - 1).coerceAtLeast(0))

            layout(constraints.maxWidth, totalHeight) {
                var currentX = 0
                var currentY = 0
                var currentRow = 0

                allPlaceables.forEach { placeable ->
                    if (currentX + placeable.width > maxWidth && currentX != 0) {
                        currentX = 0
                        currentY += rowHeights[currentRow] + verticalSpacingPx
                        currentRow++
                    }
                    placeable.placeRelative(currentX, currentY)
                    currentX += placeable.width + horizontalSpacingPx
                }
            }
        }
    }
    Layout(content = content, modifier = modifier, measurePolicy = measurePolicy)
}
