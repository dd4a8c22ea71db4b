/*
 * Reports finished input-field uploads to the uploads-complete endpoint, sending the attachment
 * IDs and the temporary message ID with the session's chat bubble token.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.InputFieldAttachmentComplete

internal suspend fun NetworkCalls.notifyUploadSuccessInputFieldResult(
    attachmentID: List<String>,
    temporaryChatMessageId: String,
) {
    httpClient.requestRaw(
        Endpoint.uploadsComplete,
        headers = listOf(HTTPHeader.kindlyChatBubbleToken(session.kindlyToken)),
        body = httpClient.jsonBody(
            InputFieldAttachmentComplete(
                attachmentID,
                temporaryChatMessageId,
                null,
            )
        )
    ).use { response ->
        if (!response.isSuccessful) {
            // A non-2xx status becomes an HttpException with the status code and the body text, or
            // an empty string if there is no body; use closes the response in both cases.
            throw HttpException(response.code, response.body?.string().orEmpty())
        }
    }
}
