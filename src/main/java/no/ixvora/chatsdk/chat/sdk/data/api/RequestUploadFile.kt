/*
 * Uploads a user-picked file in stages and reports the outcome through resolve or reject. The Uri
 * is cached to a path, and the file is registered with the Kindly web service, which returns
 * attachment records. The bytes are then sent to the first attachment's upload URL, and the
 * backend is notified in the way the AttachmentUploadContext requires (form, button or input
 * field). resolve receives the registration response only after that final notify succeeds, and a
 * failure at any stage ends in reject.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import android.net.Uri
import java.util.UUID
import no.ixvora.chatsdk.chat.data.getRawRequestBodyFromFilePath
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.AttachmentUploadContext
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.ListAttachmentResponse

internal suspend fun NetworkCalls.uploadFileRequest(
    uri: Uri,
    reject: (Throwable) -> Unit,
    onAttachmentCreated: ((String) -> Unit)?,
    context: AttachmentUploadContext,
    exchangeId: String?,
    resolve: (ListAttachmentResponse) -> Unit
) {
    try {
        // The cached path serves twice: it feeds the registration call and is read again to build
        // the upload body.
        val path = chatManager.fileStore.cacheFileDescriptor(uri)
        
        uploadToKindlyWebService(path)
            .then { response ->
                try {
                    // Only the first attachment's URL and type are used for the byte upload, but
                    // every returned id is sent in the notify step.
                    val attachment = response.attachments.firstOrNull()
                    
                    if (attachment == null) {
                        reject(Exception("No attachments received"))
                        // return@then leaves only this callback, which stops the flow from going
                        // on with a null attachment.
                        return@then
                    }
                    
                    // The caller learns the id before the bytes are uploaded, so it can hold an id
                    // whose upload later fails.
                    onAttachmentCreated?.invoke(attachment.id)
                    
                    val mime = chatManager.fileStore.getMime(uri)
                    // An unknown MIME type is passed on as an empty string rather than stopping
                    // the upload.
                    val body = getRawRequestBodyFromFilePath(path, mime ?: "")
                    
                    uploadFileToGSS(attachment.uploadUrl, attachment.type, body)
                        .then {
                            when (context) {
                                AttachmentUploadContext.FORM -> {
                                    // Form notifications need the exchange id, so a null value
                                    // throws here instead of notifying.
                                    exchangeId ?: throw Exception("Chat message ID required for form attachments")
                                    notifyUploadSuccessForm(
                                        attachmentID = response.attachments.map { it.id },
                                        chatMessageId = exchangeId
                                    )
                                        .then {
                                            resolve(response)
                                        }
                                        .catch_ { error ->
                                            reject(error)
                                        }
                                }
                                AttachmentUploadContext.BUTTON -> {
                                    // Button uploads work without an exchange: the button id is
                                    // always new, and a random chat message id stands in when
                                    // exchangeId is null.
                                    val buttonId = UUID.randomUUID().toString()
                                    val chatMessageId = exchangeId ?: UUID.randomUUID().toString()
                                    notifyUploadSuccessButton(
                                        attachmentID = response.attachments.map { it.id },
                                        temporaryChatMessageId = buttonId,
                                        exchangeId = chatMessageId
                                    )
                                        .then {
                                            resolve(response)
                                        }
                                        .catch_ { error ->
                                            reject(error)
                                        }
                                }
                                AttachmentUploadContext.INPUT_FIELD -> {
                                    // Input-field uploads ignore exchangeId and always send a
                                    // freshly generated state id.
                                    val stateId = UUID.randomUUID().toString()
                                    notifyUploadSuccessInputField(
                                        attachmentID = response.attachments.map { it.id },
                                        temporaryChatMessageId = stateId
                                    )
                                        .then {
                                            resolve(response)
                                        }
                                        .catch_ { error ->
                                            reject(error)
                                        }
                                }
                            }
                        }
                        .catch_ { error ->
                            reject(error)
                        }
                } catch (e: Exception) {
                    // This catches synchronous errors inside the first callback, such as reading
                    // the MIME type or building the body.
                    reject(e)
                }
            }
            .catch_ { error ->
                reject(error)
            }
    } catch (e: Exception) {
        // This covers failures in caching the file and in starting the registration call.
        reject(e)
    }
}
