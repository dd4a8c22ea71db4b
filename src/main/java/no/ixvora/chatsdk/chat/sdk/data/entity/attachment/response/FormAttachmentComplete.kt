/*
 * Carries a list of attachment ids together with one chat message id.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response

data class FormAttachmentComplete(val attachmentIds: List<String>, val chatMessageId: String)
