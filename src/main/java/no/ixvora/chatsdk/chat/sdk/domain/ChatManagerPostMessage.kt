/*
 * Sends one chat message to the message endpoint and returns the decoded reply. The message is
 * mapped to its SDK entity and serialized as JSON. The client and bubble-token headers come from
 * the session. The raw response is checked before anything is decoded.
 */
package no.ixvora.chatsdk.chat.sdk.domain

import java.io.IOException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.domain.mapper.toMessageSDK
import no.ixvora.chatsdk.chat.sdk.data.api.Endpoint
import no.ixvora.chatsdk.chat.sdk.data.api.HTTPClient
import no.ixvora.chatsdk.chat.sdk.data.api.HTTPHeader
import no.ixvora.chatsdk.chat.sdk.data.api.HttpException
import no.ixvora.chatsdk.chat.sdk.data.entity.MessageResponse
import no.ixvora.chatsdk.chat.sdk.data.entity.MessageSDK
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun ChatManager.postMessageRequest(
    message: MessageChat
): MessageResponse {

    val messageEntity = message.toMessageSDK()

    val response = httpClient.requestRaw(
        Endpoint.message,
        listOf(
            HTTPHeader.kindlyChatClient(session.platform),
            HTTPHeader.kindlyChatBubbleToken(session.kindlyToken)
        ),
        emptyMap(),
        HTTPClient.json.encodeToString<MessageSDK>(
            messageEntity
        ).toRequestBody("application/json".toMediaType()),
        null
    )

    // The body is read once here and reused both for the success decode and for the error report;
    // a missing body becomes null.
    val body = response.body?.string()

    if (body != null) {
        // A non-success status that has a body is logged and raised as HttpException, carrying the
        // status code and the body text so callers can inspect the server's reply.
        return if (response.isSuccessful) {
            HTTPClient.json.decodeFromString(body)
        } else {
            Logger.log(
                level = LogLevelEnum.ERROR,
                tag = "HTTPClient",
                message = "HTTP ${response.code}: $body"
            )
            throw HttpException(response.code, body)
        }
    } else {
        throw IOException("Empty response body")
    }
}
