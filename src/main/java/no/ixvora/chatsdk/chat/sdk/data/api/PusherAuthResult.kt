/*
 * Sends a Pusher auth request to the auth endpoint with the session's chat bubble token. The
 * request is encoded to JSON with the shared HTTPClient.json instance. On success the reply is
 * decoded into PusherAuthResponseDTO; otherwise it is logged and thrown as HttpException.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import java.io.IOException
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.PusherAuthRequestDTO
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.PusherAuthResponseDTO
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun NetworkCalls.pusherAuthResult(request: PusherAuthRequestDTO): PusherAuthResponseDTO {
    val rawResponse = httpClient.requestRaw(
        Endpoint.authPusher,
        listOf(HTTPHeader.kindlyChatBubbleToken(session.kindlyToken)),
        emptyMap(),
        HTTPClient.json.encodeToString(PusherAuthRequestDTO.serializer(), request)
            .toRequestBody("application/json".toMediaType()),
        null
    )
    // The body is read before the status check so that decoding and the error path use the same
    // text. A missing body throws IOException, even when the status is an error.
    val responseText = rawResponse.body?.string() ?: throw IOException("Empty response body")

    return if (rawResponse.isSuccessful) {
        HTTPClient.json.decodeFromString(PusherAuthResponseDTO.serializer(), responseText)
    } else {
        Logger.log(LogLevelEnum.ERROR, "HTTPClient", "HTTP ${rawResponse.code}: $responseText")
        throw HttpException(rawResponse.code, responseText)
    }
}
