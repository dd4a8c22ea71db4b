/*
 * Tags the SDK version text's semantics node with a test tag for UI tests and a description that
 * accessibility services read.
 */
package no.ixvora.chatsdk.chat.presentation.settings

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag

private object SdkVersionSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.testTag = "text_sdk_version"
        receiver.contentDescription = "SDK version"
    }
}
