/*
 * Sends one chat message by converting it to the SDK request form and posting it with the
 * session's kindly token, returning the raw Retrofit response for the caller to inspect.
 */
package no.ixvora.chatsdk.chat.sdk.domain

import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.domain.mapper.toMessageSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.MessageResponse

import retrofit2.Response

internal suspend fun ChatManager.sendMessage(message: MessageChat): Response<MessageResponse> {
    val messageRequest = message.toMessageSDK()
    return api.postMessage(
        kindlyToken = session.kindlyToken,
        message = messageRequest,
    )
}
