/*
 * Draws a single-choice form dropdown as a rounded field that shows the chosen label, or the
 * placeholder when nothing is chosen, and opens a menu of input.labels when tapped. The open flag,
 * the chosen index and the chosen label are local remembered state, started from
 * input.selectedIndex. Choosing an item updates that state, closes the menu and passes the
 * matching value and label to input.onValueChanged. Field text and the arrow take their color from
 * ColorUtils.readableTextColor with the field background.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import no.ixvora.chatsdk.chat.R
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ColorUtils
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor

@Composable
fun DropdownComponent(input: DropdownData) {
  // remember has no keys, so these states are set up only once per composition; a later change to
  // input.selectedIndex or input.labels does not reset them.
  var expanded by remember { mutableStateOf(false) }
  var selectedIndex by remember { mutableStateOf(input.selectedIndex) }
  var selectedLabel by remember {
    mutableStateOf(
      if (input.selectedIndex != null) {
        // An index outside labels gives an empty label, so the placeholder shows: with two labels
        // and selectedIndex 5 the field reads the placeholder.
        input.labels.getOrNull(input.selectedIndex) ?: ""
      } else {
        ""
      }
    )
  }
  // A null input.backgroundColor falls back to the theme's input background color.
  val backgroundColor = input.backgroundColor ?: ColorKindly.getKindlyColor(ItemColor.ColorInputBackground)

  Box(
    modifier =
      Modifier
        .fillMaxWidth()
        .padding(vertical = 0.dp)
        .background(backgroundColor, RoundedCornerShape(8.dp))
        .clickable { expanded = true }
        .padding(horizontal = 16.dp, vertical = 12.dp)
        .semantics(mergeDescendants = false) {
          // Accessibility: test tag and description of the dropdown container
          testTag = input.accessibilityId
          // The description is read from selectedLabel, so it follows each new selection, for
          // example "Dropdown: Country, selected: Norway".
          contentDescription = if (selectedLabel.isNotEmpty()) {
            "Dropdown: ${input.placeholder}, selected: $selectedLabel"
          } else {
            "Dropdown: ${input.placeholder}"
          }
        }
  ) {
    Row(
      modifier = Modifier.fillMaxWidth().padding(end = 8.dp),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically
    ) {
      Text(
        text = if (selectedLabel.isNotEmpty()) selectedLabel else input.placeholder,
        modifier = Modifier.weight(1f),
        color = if (selectedLabel.isNotEmpty()) {
          // Both the text and the icon tint use readableTextColor with the field background and
          // white and black as the two choices.
          ColorUtils.readableTextColor(backgroundColor, Color.White, Color.Black)
        } else {
          // Placeholder uses the readable text color at 60% alpha
          val whiteWithAlpha = ColorUtils.readableTextColor(backgroundColor, Color.White, Color.Black).copy(alpha = 0.6f)
          // The placeholder uses the same color as the chosen label at 60% alpha, so it reads as a
          // hint.
          whiteWithAlpha
        },
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal
      )

      // The icon has no description of its own because the container's semantics already describe
      // the field.
      Icon(
        painter = painterResource(R.drawable.kindly_ic_arrow_drop_down),
        contentDescription = null,
        modifier =
          Modifier
            .size(24.dp)
            .align(Alignment.CenterVertically),
        tint = ColorUtils.readableTextColor(backgroundColor, Color.White, Color.Black)
      )
    }
  }

  DropdownMenu(
    expanded = expanded,
    onDismissRequest = { expanded = false },
    modifier =
      Modifier
        .fillMaxWidth()
        .semantics {
          // Accessibility: Set accessibility ID and content description for the dropdown menu
          testTag = "dropdown_menu_${input.placeholder.replace(" ", "_").lowercase()}"
          contentDescription = "Dropdown menu for ${input.placeholder}"
        }
  ) {
      input.labels.forEachIndexed { index, label ->
        DropdownMenuItem(
          onClick = {
            selectedLabel = label
            selectedIndex = index
            expanded = false
            // Report both value and label
            val value = input.values.getOrElse(index) { "" }
            input.onValueChanged(value, label)
          },
          modifier = Modifier.semantics(mergeDescendants = false) {
            contentDescription = "Dropdown option: $label"
            // While selectedIndex is null, no option is marked selected.
            selected = (index == selectedIndex)
          }
        ) {
          Row(
            modifier =
              Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
          ) {
            // Option text uses the theme's input text color rather than a color derived from the
            // field background.
            Text(
              text = label,
              color = ColorKindly.getKindlyColor(ItemColor.ColorInputText),
              fontSize = 16.sp
            )
          }
        }
      }
  }
}
