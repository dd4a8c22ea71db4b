/*
 * Holds attachment ids, a temporary message id and an exchange id that defaults to null.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response

data class InputFieldAttachmentComplete(val attachmentIds: List<String>, val temporaryChatMessageId: String, val exchangeId: String? = null)
