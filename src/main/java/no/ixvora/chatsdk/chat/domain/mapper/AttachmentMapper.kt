/*
 * Builds attachment request lists from local file paths. Each file's name and size in kilobytes
 * come from FileStore, and each attachment gets a fresh random UUID as its temporaryId.
 */
package no.ixvora.chatsdk.chat.domain.mapper

import java.io.File
import java.util.UUID
import no.ixvora.chatsdk.chat.data.FileStore
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.Attachment
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.ListAttachments

fun convertToAttachment(fileStore: FileStore, mimeType: String, path: String): ListAttachments {
    val attachment = fileStore.getNameFile(path)
    val sizeInKb = fileStore.sizeInKb(File(path))
    // The single-file list also gets its own random UUID, while convertToAttachments passes null
    // in that position.
    return ListAttachments(
        arrayListOf(
            Attachment(
                sizeInKb,
                attachment,
                mimeType,
                temporaryId = UUID.randomUUID().toString()
            )
        ),
        UUID.randomUUID().toString()
    )
}

fun convertToAttachments(
    fileStore: FileStore,
    filesWithMimeTypes: List<Pair<String, String>>
): ListAttachments {
    // Each pair is (path, MIME type), and an empty input gives an empty attachment list.
    val attachments = filesWithMimeTypes.map { (filePath, mimeType) ->
        val sizeInKb = fileStore.sizeInKb(File(filePath))
        val fileName = fileStore.getNameFile(filePath)
        Attachment(sizeInKb, fileName, mimeType, temporaryId = UUID.randomUUID().toString())
    }
    return ListAttachments(
        attachments,
        null
    )
}
