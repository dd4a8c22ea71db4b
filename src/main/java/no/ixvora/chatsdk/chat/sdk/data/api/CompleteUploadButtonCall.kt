/*
 * Holds the inputs for one button-attachment completion request and sends them when invoked. The
 * session token is read from the shared NetworkCalls at call time, not at construction.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.ButtonAttachmentComplete

internal class CompleteUploadButtonCall (
    private val calls: NetworkCalls,
    private val attachmentIds: List<String>,
    private val temporaryChatMessageId: String,
    private val exchangeId: String
){
    /**
     * Returns the API result as is, so the caller handles HTTP errors and exceptions.
     */
    suspend operator fun invoke() =
        calls.api.postUploadsCompleteButton(
            calls.session.kindlyToken, ButtonAttachmentComplete(
                attachmentIds = attachmentIds,
                temporaryChatMessageId = temporaryChatMessageId,
                exchangeId = exchangeId
            )
        )
}
