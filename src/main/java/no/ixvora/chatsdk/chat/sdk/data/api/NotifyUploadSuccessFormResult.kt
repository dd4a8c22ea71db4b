/*
 * Posts the attachment IDs and chat message ID as a FormAttachmentComplete JSON body to the
 * uploads-complete endpoint, with the session's chat bubble token header.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.FormAttachmentComplete

internal suspend fun NetworkCalls.notifyUploadSuccessFormResult(
    attachmentID: List<String>,
    chatMessageId: String,
) {
    httpClient.requestRaw(
        Endpoint.uploadsComplete,
        headers = listOf(HTTPHeader.kindlyChatBubbleToken(session.kindlyToken)),
        body = httpClient.jsonBody(
            FormAttachmentComplete(
                attachmentIds = attachmentID,
                chatMessageId = chatMessageId
            )
        )
    )
}
