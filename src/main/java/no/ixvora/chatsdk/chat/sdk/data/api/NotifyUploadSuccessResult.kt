/*
 * Sends the attachment IDs, exchange ID and temporary message ID as JSON to the uploads-complete
 * endpoint with the session token header. A non-successful status is thrown as an HttpException.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import kotlinx.serialization.encodeToString

import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.CompleteAttachment

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

internal class NotifyUploadSuccessResult(
    private val calls: NetworkCalls,
    private val attachmentID: List<String>,
    private val temporaryChatMessageID: String,
    private val exchangeId: String
) {

    suspend operator fun invoke() {

        calls.httpClient.requestRaw(
            endpoint = Endpoint.uploadsComplete,
            headers = listOf(
                HTTPHeader.kindlyChatBubbleToken(calls.session.kindlyToken)
            ),
            body = CompleteAttachment(
                attachmentIds = attachmentID,
                exchangeId = exchangeId,
                temporaryChatMessageId = temporaryChatMessageID,
                chatMessageId = null
            ).let {
                // Serialized with the shared HTTPClient.json configuration and labelled
                // application/json.
                HTTPClient.json.encodeToString(it).let { content ->
                    content.toRequestBody("application/json".toMediaType())
                }
            }
        ).use { response ->
            if (!response.isSuccessful) {
                // The error body text becomes the message, or an empty string when there is no
                // body.
                throw HttpException(response.code, response.body?.string().orEmpty())
            }
        }
    }
}
