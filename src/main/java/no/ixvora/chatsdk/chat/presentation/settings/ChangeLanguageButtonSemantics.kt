/*
 * Sets the change-language button's semantics: a test tag that UI tests can match by exact string,
 * and a content description announced by screen readers.
 */
package no.ixvora.chatsdk.chat.presentation.settings

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag

private object ChangeLanguageButtonSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.testTag = "button_settings_change_language"
        receiver.contentDescription = "Change language"
    }
}
