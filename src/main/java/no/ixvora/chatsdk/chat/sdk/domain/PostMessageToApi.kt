/*
 * Maps a chat-layer message to its SDK form and posts it through ChatManager's API with the
 * current session token. The raw Retrofit response comes back unchecked, so callers must inspect
 * its status.
 */
package no.ixvora.chatsdk.chat.sdk.domain

import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.domain.mapper.toMessageSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.MessageResponse

import retrofit2.Response

suspend fun postMessageToApi(chatManager: ChatManager, message: MessageChat): Response<MessageResponse> {
    val messageSDK = message.toMessageSDK()
    return chatManager.api.postMessage(
        kindlyToken = chatManager.session.kindlyToken,
        message = messageSDK
    )
}
