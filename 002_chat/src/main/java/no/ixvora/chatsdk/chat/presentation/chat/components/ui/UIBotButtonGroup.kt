/*
 * Renders a chat message's active buttons as a vertical group of Compose controls, choosing a
 * checkbox, slider, contact-details input or plain bot button from each button's type string.
 * Checkbox and slider buttons read and write one SnapshotStateMap that the view model returns for
 * the group key. That map is keyed by each button's lowercased label and is also passed to the
 * plain bot buttons as groupValues. Slider entries are seeded from their details before the user
 * moves them. The contact-details control keeps its own remembered state and switches to its saved
 * view only after the view model reports a successful submit.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui

import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.domain.entites.ButtonChat
import no.ixvora.chatsdk.chat.domain.entites.ContactDetails
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel
import no.ixvora.chatsdk.chat.presentation.chat.components.KindlyButton
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components.CheckboxComponent
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components.InputType
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components.RangeSliderComponent
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components.RangeSliderData
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components.TextInputComponent
import no.ixvora.chatsdk.chat.presentation.chat.components.ui.form.components.TextInputData
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor

// Value stored for a checked checkbox in the button group values
private const val CHECKED = "true"

@Composable
fun BotButtonGroup(
    chat: MessageChat,
    model: ChatViewModel,
    modifier: Modifier = Modifier,
) {
    // Inactive buttons are dropped first; when none remain, the group draws nothing and launches
    // no effect.
    val activeButtons = chat.buttons.filter { it.isActive }
    if (activeButtons.isEmpty()) return

    // Messages without an id use the string form of their hashCode as the group key, so the map
    // lookup always has a key.
    val groupKey = chat.id ?: chat.hashCode().toString()

    // Value map shared by the checkbox and slider buttons of this group.
    val context = model.buttonGroupValues(groupKey)

    // Seed the context with each slider's initial value when no value is stored yet.
    LaunchedEffect(chat.id) {
        // This runs on first composition and again whenever chat.id changes. An existing entry is
        // never overwritten, so a value the user has already set is kept.
        activeButtons.forEach { button ->
            val details = button.sliderDetails
            if (button.buttonType == "slider" && details != null
                && context[button.contextKey] == null
            ) {
                // Stored through wireValue, the same conversion SliderButton's change handler
                // uses, so seeded and user-set entries share one format.
                context[button.contextKey] = details.wireValue(details.value)
            }
        }
    }

    // Leaves a trailing gutter at the end of the button group.
    Column(
        modifier = modifier.padding(end = BUTTON_END_GUTTER),
        verticalArrangement = Arrangement.Top,
    ) {
        // Buttons keep their message order, and any unrecognised type string falls through to
        // BotButton.
        activeButtons.forEach { button ->
            when (button.buttonType) {
                "checkbox" -> CheckboxButton(button, chat, model, context)

                "slider" -> SliderButton(button, context)

                "contact_details" -> ContactDetailsButton(button, activeButtons, model)

                else -> BotButton(
                    button = button,
                    chat = chat,
                    model = model,
                    groupValues = context,
                )
            }
        }
    }
}

/**
 * End-side padding applied to the group column, so the buttons stop short of the trailing edge.
 */
val BUTTON_END_GUTTER = 80.dp

// Context/value key of a button: its label lowercased.
val ButtonChat.contextKey: String get() = label.lowercase()

/**
 * Draws a one-item checkbox whose state comes from the shared map. For a label "Yes" the key is
 * "yes": a stored "true" shows it checked, and any other value or a missing entry shows it
 * unchecked. Each toggle writes the map first, then calls buttonClick and buttonClicked in that
 * order.
 */
@Composable
private fun CheckboxButton(
    button: ButtonChat,
    chat: MessageChat,
    model: ChatViewModel,
    context: SnapshotStateMap<String, String>,
) {
    // Because contextKey lowercases the label, two buttons whose labels differ only in case read
    // and write the same entry.
    val checked = context[button.contextKey] == CHECKED
    CheckboxComponent(
        items = listOf(button.label),
        selectedItems = if (checked) listOf(button.label) else emptyList(),
        onSelectionChanged = { _, isChecked ->
            context[button.contextKey] = if (isChecked) CHECKED else "false"
            model.buttonClick(message = chat, button = button)
            model.buttonClicked(button)
        },
        checkedColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonBackground),
        textColor = ColorKindly.getKindlyColor(ItemColor.ChatLogElements),
    )
}

/**
 * Draws an optional label above a slider whose value is stored in the shared map; a button without
 * sliderDetails draws nothing.
 */
@Composable
private fun SliderButton(
    button: ButtonChat,
    context: SnapshotStateMap<String, String>,
) {
    val details = button.sliderDetails ?: return
    // A stored entry that does not parse as a float, such as "abc", is treated as missing, and the
    // slider falls back to details.value.
    val current = context[button.contextKey]?.toFloatOrNull() ?: details.value.toFloat()

    Column(
        modifier = Modifier.padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        if (button.label.isNotBlank()) {
            Text(
                text = button.label,
                color = ColorKindly.getKindlyColor(ItemColor.ChatLogElements),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        // A step of zero or less becomes null, and a null button id falls back to contextKey as
        // the identifier. Each change writes the wire form back into the map, which recomposes
        // this control with the new current value.
        RangeSliderComponent(
            RangeSliderData(
                from = details.fromValue.toFloat(),
                to = details.toValue.toFloat(),
                value = current,
                stepSize = details.stepValue.toFloat().takeIf { it > 0f },
                identifier = button.id ?: button.contextKey,
                onValueChanged = { value ->
                    context[button.contextKey] = details.wireValue(value)
                },
                valueFormatter = { value -> details.format(value) },
            )
        )
    }
}

/**
 * Shows an email or phone input with a submit button; after a successful submit it shows the saved
 * value with an edit button instead.
 */
@Composable
private fun ContactDetailsButton(
    button: ButtonChat,
    allButtons: List<ButtonChat>,
    model: ChatViewModel,
) {
    val details = button.contactDetails ?: return

    // `editing` shows the input; otherwise the saved value with an edit button, or a button that opens the input.
    val editing = remember { mutableStateOf(true) }
    // Stays null until a submit succeeds. Because editing starts true, the input is shown first.
    val savedValue = remember { mutableStateOf<String?>(null) }
    val text = remember { mutableStateOf("") }
    // While true, the submit button is disabled, so a second submit cannot start before the
    // callback clears it.
    val submitting = remember { mutableStateOf(false) }

    val saved = savedValue.value
    // The saved view appears only when a value was saved and the user is not editing.
    if (saved != null && !editing.value) {
        Column(modifier = Modifier.padding(vertical = 4.dp), verticalArrangement = Arrangement.Top) {
            Text(
                text = saved,
                color = ColorKindly.getKindlyColor(ItemColor.ChatLogElements),
                fontSize = 16.sp,
            )
            // The label falls back to the button's own label when editText is blank. Clicking
            // copies the saved value back into the input before reopening it.
            KindlyButton(
                modifier = Modifier.fillMaxWidth(),
                label = details.editText.ifBlank { button.label },
                textColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonText),
                onClick = {
                    text.value = saved
                    editing.value = true
                },
            )
        }
    } else if (editing.value) {
        Column(modifier = Modifier.padding(vertical = 4.dp), verticalArrangement = Arrangement.Top) {
            if (details.label.isNotBlank()) {
                Text(
                    text = details.label,
                    color = ColorKindly.getKindlyColor(ItemColor.ChatLogElements),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                TextInputComponent(
                    TextInputData(
                        value = text.value,
                        placeholder = details.placeholder,
                        keyboardOptions = KeyboardOptions.Default.copy(
                            keyboardType = if (details.isEmail) KeyboardType.Email else KeyboardType.Phone,
                        ),
                        inputType = if (details.isEmail) InputType.EMAIL else InputType.NUMBER,
                        onValueChange = { text.value = it },
                    )
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            // The button is enabled only when no submit is pending and the current text passes
            // isValidContact. The trimmed text is sent together with every active button of the
            // group.
            KindlyButton(
                modifier = Modifier.fillMaxWidth(),
                label = button.label,
                textColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonText),
                enabled = !submitting.value && isValidContact(text.value, details),
                onClick = {
                    submitting.value = true
                    val trimmed = text.value.trim()
                    model.submitContactDetails(details.contactType, trimmed, allButtons) { success ->
                        submitting.value = false
                        // On failure, only submitting is cleared; the input stays open with the
                        // typed text, so the user can retry.
                        if (success) {
                            savedValue.value = trimmed
                            editing.value = false
                        }
                    }
                },
            )
        }
    } else {
        KindlyButton(
            modifier = Modifier.fillMaxWidth(),
            label = button.label,
            textColor = ColorKindly.getKindlyColor(ItemColor.ColorButtonText),
            onClick = { editing.value = true },
        )
    }
}

/**
 * Trims the value and rejects empty input. Emails are checked against Android's
 * Patterns.EMAIL_ADDRESS. Any other value only needs at least five digits anywhere, with other
 * characters ignored: "+47 12 3" has five and passes, while "12-34" has four and fails.
 */
private fun isValidContact(value: String, details: ContactDetails): Boolean {
    val v = value.trim()
    if (v.isEmpty()) return false
    return if (details.isEmail) {
        Patterns.EMAIL_ADDRESS.matcher(v).matches()
    } else {
        v.count { it.isDigit() } >= 5
    }
}
