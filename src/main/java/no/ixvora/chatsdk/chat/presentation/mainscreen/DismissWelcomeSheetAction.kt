/*
 * Hides the welcome sheet by writing false into shared Compose state, so composables reading that
 * state recompose without it.
 */
package no.ixvora.chatsdk.chat.presentation.mainscreen

import androidx.compose.runtime.MutableState

/**
 * `onDismiss = { showWelcomeSheet = false }` — captures `showWelcomeSheet`. Zero-arg.
 */
internal class DismissWelcomeSheetAction(
    private val showWelcomeSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showWelcomeSheet.value = false }
}
