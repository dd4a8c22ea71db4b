/*
 * Registers an already built attachment list with the attachment endpoint and returns the parsed
 * response, throwing on failure instead of calling back. It sends the same request as the block in
 * uploadFilesBlock: a session token header, a JSON body and no query parameters.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import java.io.IOException
import kotlinx.serialization.encodeToString
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.ListAttachments
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.ListAttachmentResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

private suspend fun NetworkCalls.uploadToKindlyWebServiceResult(
    itemAttachment: ListAttachments
): ListAttachmentResponse {
    val client = httpClient
    val endpoint = Endpoint.attachmentCreate
    val headers = listOf(HTTPHeader.kindlyChatBubbleToken(session.kindlyToken))
    val body = HTTPClient.json.encodeToString(itemAttachment)
        .toRequestBody("application/json".toMediaType())
    val response = client.requestRaw(endpoint, headers, emptyMap(), body, null)
    val responseString = response.body?.string() ?: throw IOException("Empty response body")
    // A status outside 200 to 299 is logged and raised as HttpException with the code and raw
    // body; an absent body raises IOException first.
    if (!response.isSuccessful) {
        Logger.log(LogLevelEnum.ERROR, "HTTPClient", "HTTP ${response.code}: $responseString")
        throw HttpException(response.code, responseString)
    }
    return HTTPClient.json.decodeFromString<ListAttachmentResponse>(responseString)
}
