package no.ixvora.chatsdk.chat.presentation.mainscreen

import no.ixvora.chatsdk.chat.ChatKindlySDK

/** TopBar callback that ends the chat; no captures. */
internal object TopBarEndChatAction : () -> Unit {
    /**
     * One shared instance, so each TopBar gets an identical callback.
     */
    override fun invoke() { ChatKindlySDK.endChat() }
}
