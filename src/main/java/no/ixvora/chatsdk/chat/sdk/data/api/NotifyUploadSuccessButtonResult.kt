/*
 * Tells the uploads-complete endpoint that attachments have finished uploading, using the chat
 * bubble token from the session. Each call builds a ButtonAttachmentComplete from the
 * constructor's attachment IDs, temporary message ID and exchange ID. It then serializes that to
 * JSON and sends it through the shared HTTP client.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import kotlinx.serialization.encodeToString

import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.ButtonAttachmentComplete

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Same endpoint as NotifyUploadSuccessResult, but the body is ButtonAttachmentComplete, which has
 * no preview-attachment field.
 */
internal class NotifyUploadSuccessButtonResult(
    private val calls: NetworkCalls,
    private val attachmentID: List<String>,
    private val temporaryChatMessageId: String,
    private val exchangeId: String
) {

    /**
     * Every call sends a new request built from the same constructor values, so calling it twice
     * sends the notice twice.
     */
    suspend operator fun invoke() {
        // The token is read from the session when invoke runs, not when the object is built.
        calls.httpClient
                .requestRaw(Endpoint.uploadsComplete,
                        headers = listOf(HTTPHeader.kindlyChatBubbleToken(calls.session.kindlyToken)),
                        body = with(calls.httpClient) {
                            // The body carries only the three constructor values, unchanged and in
                            // the order the endpoint's body type declares them.
                            ButtonAttachmentComplete(
                                attachmentIds = attachmentID,
                                temporaryChatMessageId = temporaryChatMessageId,
                                exchangeId = exchangeId
                            ).let {
                                // The explicit type argument fixes the serializer to
                                // ButtonAttachmentComplete.
                                HTTPClient.json.encodeToString<ButtonAttachmentComplete>(it).let { content ->
                                    content.toRequestBody("application/json".toMediaType())
                                }
                            }
                        }
                )
    }

}
