/*
 * Posts a form-attachment completion that links the attachment ids to an existing chat message id,
 * with no exchange id, using the session token read when invoked.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.FormAttachmentComplete

internal class CompleteUploadFormCall (
    private val calls: NetworkCalls,
    private val attachmentIds: List<String>,
    private val chatMessageId: String
){
    suspend operator fun invoke() =
        calls.api.postUploadsCompleteForm(
            calls.session.kindlyToken, FormAttachmentComplete(
                attachmentIds = attachmentIds,
                chatMessageId = chatMessageId
            )
        )
}
