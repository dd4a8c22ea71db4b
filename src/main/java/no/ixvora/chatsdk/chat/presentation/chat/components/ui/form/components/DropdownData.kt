/*
 * Holds a dropdown's selection, labels, values, placeholder and change callback, and builds an id
 * string from the placeholder and the selected label.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components

import androidx.compose.ui.graphics.Color

data class DropdownData(
    val selectedIndex: Int? = null,
    val labels: List<String> = emptyList(),
    val values: List<String> = emptyList(),
    val placeholder: String = "",
    val backgroundColor: Color? = null,
    val onValueChanged: (String, String) -> Unit = { _, _ -> }
) {
    val accessibilityId: String
        get() {
            val sanitizedPlaceholder = placeholder.takeIf { it.isNotEmpty() }
                ?.replace(" ", "_")?.lowercase() ?: "unnamed"
            // A null or out-of-range index both give "unselected". For example, placeholder "Pick
            // Size" with labels ["Extra Large"] and index 0 gives dropdown_pick_size_extra_large.
            val selectedLabel = selectedIndex?.let { idx ->
                labels.getOrNull(idx)?.replace(" ", "_")?.lowercase()
            } ?: "unselected"
            return "dropdown_${sanitizedPlaceholder}_$selectedLabel"
        }
}
