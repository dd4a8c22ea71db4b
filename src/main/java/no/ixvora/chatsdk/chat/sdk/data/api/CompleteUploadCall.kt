/*
 * Same shape as the button variant, but builds CompleteAttachment positionally and posts it to the
 * plain upload-complete endpoint.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.CompleteAttachment

internal class CompleteUploadCall (
    private val calls: NetworkCalls,
    private val attachmentIds: List<String>,
    private val temporaryChatMessageId: String,
    private val exchangeId: String
){
    /**
     * The fourth CompleteAttachment argument is always null from this class.
     */
    suspend operator fun invoke() =
        calls.api.postUploadsComplete(
            calls.session.kindlyToken, CompleteAttachment(
                attachmentIds,
                temporaryChatMessageId,
                exchangeId,
                null
            )
        )
}
