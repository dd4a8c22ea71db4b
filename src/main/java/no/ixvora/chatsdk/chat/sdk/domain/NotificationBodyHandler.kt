/*
 * Takes a decrypted notification body, logs it under ChatManager's tag, and shows a notification
 * that pairs it with the title given at construction.
 */
package no.ixvora.chatsdk.chat.sdk.domain

import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.Utils

class NotificationBodyHandler(
    private val chatManager: ChatManager,
    private val decryptedTitle: String
) : (String) -> Unit {
    override fun invoke(decryptedBody: String) {
        Logger.log(chatManager.tag, "Decrypted body: $decryptedBody")
        Utils.showNotification(decryptedTitle, decryptedBody, "kindly_channel")
    }
}
