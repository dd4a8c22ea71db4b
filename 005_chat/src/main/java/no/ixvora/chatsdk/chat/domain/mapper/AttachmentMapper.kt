/*
 * Wraps one local file as a single-item attachment list for upload: the name and size come from
 * FileStore, the MIME type is passed in, and the attachment and the list each get their own fresh
 * random UUID.
 */
package no.ixvora.chatsdk.chat.domain.mapper

import java.io.File
import java.util.UUID
import no.ixvora.chatsdk.chat.data.FileStore
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.Attachment
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.ListAttachments

fun convertToAttachment(fileStore: FileStore, mimeType: String, path: String): ListAttachments {
    val name = fileStore.getNameFile(path)
    val size = fileStore.sizeInKb(File(path))
    val id = UUID.randomUUID().toString()
    val typedFile = Attachment(
        size = size,
        name = name,
        mimeType = mimeType,
        id = id
    )
    val listTypedFile = arrayListOf(typedFile)
    val id2 = UUID.randomUUID().toString()
    return ListAttachments(listTypedFile, id2)
}
