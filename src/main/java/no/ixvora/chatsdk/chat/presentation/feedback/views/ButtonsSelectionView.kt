/*
 * Renders a titled, scrollable list of toggleable feedback buttons and reports the whole selection
 * to the caller after each tap. The selection lives in one remembered list of button indices, kept
 * in the order the buttons were chosen. A click either removes the tapped index or appends it when
 * the optional cap allows. The resulting indices and their matching titles then go to onSelection.
 * Header and button colors come from the theme's background and selected-background colors, with
 * text color picked to read well on each.
 */
package no.ixvora.chatsdk.chat.presentation.feedback.views

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ColorUtils
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor

@Composable
fun ButtonsSelectionView(
    data: ButtonsSelectionData,
    maxSelection: Int? = null,
    onSelection: (ButtonSelection) -> Unit
) {
    // Indices are stored in selection order, so tapping button 2 and then button 0 gives [2, 0],
    // and the reported titles follow that same order.
    val selectedIndices = remember { mutableStateOf<List<Int>>(emptyList()) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .semantics {
                this.testTag = "feedback_button_selection"
                contentDescription = "Feedback button selection"
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Header
        Text(
            text = data.title,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            color = ColorUtils.readableTextColor(
                ColorKindly.getKindlyColor(ItemColor.ColorBackground),
                lightColor = Color.White,
                darkColor = Color.Black
            ),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.h6
        )

        // Remembered so the scroll position survives the recompositions that each selection change
        // triggers.
        val scrollState = rememberScrollState()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Each button's isSelected is recomputed on every recomposition, so the click lambda
            // below sees the state as it was when the button was last drawn.
            data.buttonTitles.forEachIndexed { index, title ->
                val isSelected = selectedIndices.value.contains(index)
                val baseColor = if (isSelected) {
                    ColorKindly.getKindlyColor(ItemColor.ColorButtonSelectedBackground)
                } else ColorKindly.getKindlyColor(ItemColor.ColorBackground)
                val textColor = ColorUtils.readableTextColor(
                    backgroundColor = baseColor,
                    lightColor = Color.White,
                    darkColor = Color.Black
                )
                // Modifier order matters here: the outer 4.dp padding sits outside the border and
                // tap area, while the trailing padding lies inside them, so the whole bordered box
                // responds to taps.
                Box(
                    modifier = Modifier
                        .padding(4.dp)
                        .border(width = 1.dp, color = Color.LightGray, shape = RoundedCornerShape(8.dp))
                        .background(baseColor, RoundedCornerShape(8.dp))
                        .semantics {
                            this.testTag = "feedback_button_${index}"
                            // Screen readers hear the selection state along with the title, for
                            // example "Yes, selected".
                            contentDescription = if (isSelected) "$title, selected" else "$title, not selected"
                        }
                        .clickable {
                            // Toggle selection
                            val current = selectedIndices.value
                            // Deselecting is always allowed, whatever maxSelection is.
                            if (isSelected) {
                                // Deselect
                                selectedIndices.value = current.filterNot { it == index }
                            } else {
                                // A null maxSelection means no limit. With maxSelection 2 and
                                // current [0, 3], tapping button 1 finds size 2 not below 2, so
                                // nothing is added. With maxSelection 0, no button can ever be
                                // selected.
                                val canAdd = maxSelection == null || current.size < maxSelection
                                if (canAdd) {
                                    // Select
                                    selectedIndices.value = current + index
                                }
                            }
                            // Reading the state back after the write means the callback gets the
                            // updated list. When the cap blocked an add, the unchanged selection
                            // is still reported.
                            val selected = selectedIndices.value
                            onSelection(
                                ButtonSelection(
                                    indices = selected,
                                    titles = selected.map { idx -> data.buttonTitles[idx] }
                                )
                            )
                        }
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    Text(text = title, color = textColor)
                }
            }
        }
    }
}
