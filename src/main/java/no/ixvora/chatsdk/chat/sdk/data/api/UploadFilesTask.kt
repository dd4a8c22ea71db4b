/*
 * Uploads a list of URIs as attachments for one chat message. Each file is cached locally and its
 * MIME type is read. The API is asked to create attachment records, and each file's bytes are sent
 * to the upload URL that comes back. Once every upload has finished, the server is told the
 * attachment IDs. Results go out only through the resolve and reject callbacks, and every failure
 * path calls reject.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import android.net.Uri
import no.ixvora.chatsdk.chat.data.getRawRequestBodyFromFilePath
import no.ixvora.chatsdk.chat.domain.mapper.convertToAttachments
import no.ixvora.chatsdk.chat.sdk.data.core.whenAll
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.ListAttachmentResponse

internal suspend fun NetworkCalls.uploadFilesRequest(
    uris: List<Uri>,
    reject: (Throwable) -> Unit,
    chatMessageId: String,
    resolve: (ListAttachmentResponse) -> Unit,
) {
    try {
        // Cache each file and resolve its MIME type
        val fileInfoList = uris.map { uri ->
            val filePath = chatManager.fileStore.cacheFileDescriptor(uri)
            // Unknown MIME types become an empty string, so the pair is never null.
            val mime = chatManager.fileStore.getMime(uri) ?: ""
            Pair(filePath, mime)
        }

        val request = convertToAttachments(chatManager.fileStore, fileInfoList)

        // The return leaves uploadFilesRequest itself, so a failed create call stops the whole
        // upload.
        val resp = wrapResult { api.postAttachmentCreate(session.kindlyToken, request) }.getOrElse {
            reject(it)
            return
        }

        if (resp.isSuccessful) {
            val responseBody = resp.body() ?: run {
                reject(Exception("Response body is null"))
                return
            }

            // Upload each file to GSS
            val uploadTasks = responseBody.attachments.mapIndexed { index, description ->
                val (filePath, mime) = fileInfoList[index]
                // Response attachments are matched to local files by position, so the server must
                // keep the request order; an extra entry throws an index error, which the outer
                // catch rejects.
                uploadFileToGSS(
                    description.uploadUrl,
                    description.type,
                    getRawRequestBodyFromFilePath(filePath, mime),
                )
            }

            // Wait for all uploads to complete
            whenAll(uploadTasks)
                .then {
                    // Extract all attachment IDs
                    val attachmentIds = responseBody.attachments.map { it.id }
                    // Runs only after every upload task succeeds; resolve gets the create
                    // response, not the notify result.
                    notifyUploadSuccessForm(attachmentIds, chatMessageId)
                        .then { resolve(responseBody) }
                        .catch_ {
                            reject(it)
                        }
                }
                .catch_ {
                    reject(it)
                }
        } else {
            // Non-2xx responses reject with the error body text, or "null" when there is none.
            reject(Exception("${resp.errorBody()?.string()}"))
        }
    } catch (e: Exception) {
        // Catches exceptions from file caching, conversion and index lookup.
        reject(e)
    }
}
