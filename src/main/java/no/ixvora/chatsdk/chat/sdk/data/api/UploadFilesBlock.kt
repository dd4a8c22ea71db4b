/*
 * Uploads local files as the attachments of one chat message and reports the outcome only through
 * the resolve and reject callbacks. Each URI is cached to a file path and paired with its MIME
 * type. The pairs are registered with the attachment endpoint, and each returned attachment's file
 * is sent to its upload URL. Once every upload finishes, the attachment ids are sent with the
 * message id before resolve receives the registration response.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import android.net.Uri
import java.io.IOException
import kotlinx.serialization.encodeToString
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.data.getRawRequestBodyFromFilePath
import no.ixvora.chatsdk.chat.domain.mapper.convertToAttachments
import no.ixvora.chatsdk.chat.sdk.data.core.whenAll
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.ListAttachmentResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

private suspend fun NetworkCalls.uploadFilesBlock(
    uris: List<Uri>,
    chatMessageId: String,
    reject: (Throwable) -> Unit,
    resolve: (ListAttachmentResponse) -> Unit
) {
    try {
        val fileInfos = uris.map { uri ->
            val filePath = chatManager.fileStore.cacheFileDescriptor(uri)
            // A missing MIME type becomes an empty string, so every pair holds a string rather
            // than null.
            val mime = chatManager.fileStore.getMime(uri).orEmpty()
            Pair(filePath, mime)
        }
        val attachments = convertToAttachments(chatManager.fileStore, fileInfos)

        wrapResult {
            // Register the attachments with the Kindly backend to obtain upload URLs
            val client = httpClient
            val endpoint = Endpoint.attachmentCreate
            val headers = listOf(HTTPHeader.kindlyChatBubbleToken(session.kindlyToken))
            val body = HTTPClient.json.encodeToString(attachments)
                .toRequestBody("application/json".toMediaType())
            val response = client.requestRaw(endpoint, headers, emptyMap(), body, null)
            // The body is read before the status check so that a failed call can log the server's
            // text and carry it in the HttpException.
            val responseString = response.body?.string() ?: throw IOException("Empty response body")
            if (!response.isSuccessful) {
                Logger.log(LogLevelEnum.ERROR, "HTTPClient", "HTTP ${response.code}: $responseString")
                throw HttpException(response.code, responseString)
            }
            HTTPClient.json.decodeFromString<ListAttachmentResponse>(responseString)
        }
            .onSuccess { response ->
                val uploadPromises = response.attachments.mapIndexed { index, attachment ->
                    val (path, mime) = fileInfos[index]
                    val fileBody = getRawRequestBodyFromFilePath(path, mime)
                    val uploadUrl =
                        attachment.uploadUrl ?: throw Exception("No upload URL provided")
                    uploadFileToGSS(uploadUrl, attachment.type, fileBody)
                }
                whenAll(uploadPromises)
                    .then {
                        val ids = response.attachments.map { it.id }
                        notifyUploadSuccessForm(ids, chatMessageId)
                            .then { resolve(response) }
                            .catch_ { e -> reject(e) }
                        // Returns Unit so that the outer step does not yield the notify chain,
                        // which reports only through resolve and reject.
                        Unit
                    }
                    .catch_ { e -> reject(e) }
            }
            .onFailure { reject(it) }
    } catch (e: Exception) {
        reject(e)
    }
}
