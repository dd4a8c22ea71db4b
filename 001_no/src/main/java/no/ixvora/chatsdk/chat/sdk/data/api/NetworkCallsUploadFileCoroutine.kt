/*
 * Starts an attachment upload by copying the content behind `uri` into a cached file and sending
 * that file's path through `uploadToKindlyWebService`. On success the chain moves to
 * `NetworkCallsUploadFileCreated`, and on failure to `NetworkCallsUploadFileKindlyFailure`.
 * Exceptions thrown while caching or building the chain go to `reject`, so callers get errors
 * through one callback either way.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.AttachmentUploadContext
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.ListAttachmentResponse

internal class NetworkCallsUploadFileCoroutine(
    private val calls: NetworkCalls,
    private val uri: Uri,
    private val reject: (Throwable) -> Unit,
    private val onAttachmentCreated: ((String) -> Unit)?,
    private val context: AttachmentUploadContext,
    private val exchangeId: String?,
    private val resolve: (ListAttachmentResponse) -> Unit
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        try {
            // The cached path is passed on to the next step, which reads the same file again for
            // the second upload.
            val path = calls.chatManager.fileStore.cacheFileDescriptor(uri)
            calls.uploadToKindlyWebService(path)
                .then(
                    NetworkCallsUploadFileCreated(
                        reject,
                        onAttachmentCreated,
                        calls,
                        uri,
                        path,
                        context,
                        exchangeId,
                        resolve
                    )
                )
                .catch_(NetworkCallsUploadFileKindlyFailure(reject))
        } catch (exception: Exception) {
            reject(exception)
        }
    }
}
