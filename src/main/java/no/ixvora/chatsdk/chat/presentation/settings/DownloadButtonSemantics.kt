/*
 * Semantics for the download button: an exact-string test tag for UI tests plus the description
 * screen readers announce for it.
 */
package no.ixvora.chatsdk.chat.presentation.settings

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag

private object DownloadButtonSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.testTag = "button_settings_download"
        receiver.contentDescription = "Download conversation"
    }
}
