/*
 * Factory returning a new mutable state that starts at InputSelector.NONE; each call creates a
 * separate state, so callers must remember the result.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CurrentInputSelectorState : () -> MutableState<InputSelector> {
    override fun invoke(): MutableState<InputSelector> {
        return mutableStateOf(InputSelector.NONE)
    }
}
