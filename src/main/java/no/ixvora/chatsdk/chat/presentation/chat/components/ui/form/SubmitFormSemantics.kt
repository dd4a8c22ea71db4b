/*
 * Gives the submit button's semantics a fixed test tag and a spoken description, for UI tests and
 * screen readers.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui.form

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag

internal fun SemanticsPropertyReceiver.submitFormSemantics() {
    testTag = "button_form_submit"
    contentDescription = "Submit form"
}
