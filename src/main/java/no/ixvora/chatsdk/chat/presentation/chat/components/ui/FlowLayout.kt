/*
 * Lays out composable children left to right, wrapping to a new row when the next child would pass
 * the available width. The outer box supplies that width, which a remembered measure policy
 * captures. The policy measures every child, groups them into rows, then stacks the rows top to
 * bottom, each as tall as its tallest child.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

@Composable
fun FlowLayout(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    BoxWithConstraints(modifier = modifier) {
        // Key for remember
        val maxWidth = constraints.maxWidth

        // Recreate the MeasurePolicy only when maxWidth changes
        val measurePolicy = remember(maxWidth) {
            object : MeasurePolicy {
                override fun MeasureScope.measure(
                    measurables: List<Measurable>,
                    constraints: Constraints
                ): MeasureResult {
                    val placeables = measurables.map { it.measure(constraints) }

                    var x = 0
                    var rowHeight = 0

                    val rows = mutableListOf<MutableList<MeasuredItem>>()
                    var currentRow = mutableListOf<MeasuredItem>()

                    for (placeable in placeables) {
                        // Wraps only if the row already holds an item, so a child wider than
                        // maxWidth gets a row to itself instead of leaving an empty row. With
                        // maxWidth 300 and widths 120, 120, 120, the rows are [120, 120] and
                        // [120].
                        if (x + placeable.width > maxWidth && currentRow.isNotEmpty()) {
                            rows.add(currentRow)
                            currentRow = mutableListOf()
                            x = 0
                            rowHeight = 0
                        }
                        currentRow.add(MeasuredItem(placeable, x, rowHeight))
                        x += placeable.width
                        rowHeight = maxOf(rowHeight, placeable.height)
                    }
                    if (currentRow.isNotEmpty()) rows.add(currentRow)

                    // No spacing is added between rows.
                    val totalHeight = rows.sumOf { row -> row.maxOf { it.placeable.height } }

                    // Offsets are rebuilt from the widths. placeRelative mirrors the x positions
                    // in right-to-left layouts.
                    return layout(constraints.maxWidth, totalHeight) {
                        var currentY = 0
                        rows.forEach { row ->
                            var currentX = 0
                            row.forEach { item ->
                                item.placeable.placeRelative(currentX, currentY)
                                currentX += item.placeable.width
                            }
                            currentY += row.maxOf { it.placeable.height }
                        }
                    }
                }
            }
        }
        Layout(content = content, measurePolicy = measurePolicy)
    }
}
