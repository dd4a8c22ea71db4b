package no.ixvora.chatsdk.chat.presentation.mainscreen

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag

/**
 * `modifier.semantics { testTag = "image_topbar_avatar"; contentDescription = "Bot avatar" }`
 * for the TopBar avatar image. Stateless.
 */
internal object TopBarAvatarSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // Compose UI tests find the avatar by this tag, so changing it breaks those lookups.
        semantics.testTag = "image_topbar_avatar"
        // Fixed English text for accessibility services; it is not localized.
        semantics.contentDescription = "Bot avatar"
    }
}
