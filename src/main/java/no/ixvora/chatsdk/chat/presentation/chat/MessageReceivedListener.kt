/*
 * Builds the received-message callback, which hands each message straight to
 * processReceivedMessage.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import no.ixvora.chatsdk.chat.sdk.data.store.entity.MessageDataSDK

internal fun ChatViewModel.messageReceivedListener(): (MessageDataSDK) -> Unit {
    return { message ->
        processReceivedMessage(message)
    }
}
