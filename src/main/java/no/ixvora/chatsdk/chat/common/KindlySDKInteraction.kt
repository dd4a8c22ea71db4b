package no.ixvora.chatsdk.chat.common

import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.domain.entites.ButtonChat

/**
 * Lets the host app react to button taps and decide how links are opened
 */
interface KindlySDKInteraction {
    /**
     * Called when the user taps a button.
     *
     * @param chatButton the button that was tapped
     * @param chatLog snapshot of the history of messages
     */
    fun didPressButton(chatButton: ButtonChat, chatLog: List<MessageChat>)

    /**
     * Called when the user taps a link
     *
     * @param url the link that has been tapped
     *
     * @return return true to let the SDK open the link, false to have the host open the link
     */
    fun shouldHandleLink(url: String): Boolean =
        true // return false from here to handle opening a certain link yourself
}
