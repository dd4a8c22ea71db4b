/*
 * Extension functions that turn the server attachment record into the SDK's Attachment, and an
 * Attachment into a message record. The JvmName annotation fixes the generated Java class name as
 * AttachmentResponseKt for Java callers.
 */
@file:JvmName("AttachmentResponseKt")

package no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response

import no.ixvora.chatsdk.chat.core.DateUtils
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.Attachment
import no.ixvora.chatsdk.chat.sdk.data.store.entity.MessageDataSDK

/**
 * Arguments are passed by position, so their order must match Attachment's constructor; sizeKb
 * becomes a Double here, and a non-numeric value throws.
 */
fun AttachmentResponse.toAttachment() = Attachment(
    sizeKb.toDouble(),
    name,
    type,
    status,
    sender,
    id
)

// Builds a placeholder message carrying only the creation time and the chat message id
fun Attachment.toMessage(chatMessageID: String) = MessageDataSDK(
    null, null, null, null, null, null, null, null, null, null, null, null, null, null,
    emptyList(), null, null, emptyList(), null, null, null, null, null, emptyList(),
    null, null, null, null, null, null, null, null, null, null, null, null,
    emptyList(), emptyList(), emptyList(), emptyList(), emptyList(),
    DateUtils.now, null, chatMessageID,
    null, null, null, null, null, null, null, null
)
