/*
 * Click handler for a chat button. It first gives haptic feedback. It then either opens the
 * button's link or passes the click, with the message the button belongs to, to ChatViewModel.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui

import android.content.Context

import no.ixvora.chatsdk.chat.common.LinkHandler
import no.ixvora.chatsdk.chat.core.Utils
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.domain.entites.ButtonChat
import no.ixvora.chatsdk.chat.presentation.chat.ChatViewModel

internal class ButtonClickAction(
    private val ctx: Context,
    private val buttonChat: ButtonChat,
    private val viewModel: ChatViewModel,
    private val message: MessageChat,
) : () -> Unit /* kotlin.jvm.functions.Function0<kotlin.Unit> */ {



    override fun invoke() {
        // Trigger haptic feedback (vibration)
        Utils.performButtonClickHaptic(ctx)
        // A link button whose value is null does nothing after the haptic and never reaches the
        // view model.
        if (buttonChat.buttonType == "link") {
            buttonChat.value?.let { LinkHandler.openLink(ctx, it) }
        } else {
            viewModel.buttonClick(message, buttonChat)
        }
    }

}
