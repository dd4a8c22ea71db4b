/*
 * Reports finished attachment uploads by running NotifyUploadSuccessResult inside
 * calls.wrapResult. It forwards the Result to the callbacks: resolve with Unit on success, reject
 * with the exception otherwise.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

internal class NotifyUploadSuccessRequest(
    private val calls: NetworkCalls,
    private val attachmentID: List<String>,
    private val temporaryChatMessageID: String,
    private val exchangeId: String,
    private val resolve: (Unit) -> Unit,
    private val reject: (Throwable) -> Unit
) {

    suspend operator fun invoke() {

        val wrapped = calls.wrapResult {
            NotifyUploadSuccessResult(calls, attachmentID, temporaryChatMessageID, exchangeId)()
        }
        wrapped
            .onSuccess { resolve(it) }
            .exceptionOrNull()?.let {
                reject(it)
            }

    }
}
