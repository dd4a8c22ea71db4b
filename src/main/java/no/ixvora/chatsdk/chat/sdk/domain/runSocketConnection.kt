/*
 * Hands the callback to the manager, which connects to Pusher and subscribes, delivering
 * MessageDataSDK values to it.
 */
package no.ixvora.chatsdk.chat.sdk.domain

import no.ixvora.chatsdk.chat.sdk.data.store.entity.MessageDataSDK

/** Initiates the socket connection and subscription. */
internal suspend fun runSocketConnection(manager: ChatManager, messageCallback: (MessageDataSDK) -> Unit) {
    manager.connectAndSubscribeToPusher(messageCallback)
}
