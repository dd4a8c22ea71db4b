/*
 * Builds a NotifyUploadSuccessButtonResult from the arguments and invokes it inside wrapResult,
 * passing the outcome to resolve or reject.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

internal suspend fun NetworkCalls.notifyUploadSuccessButton(
    attachmentID: List<String>,
    temporaryChatMessageId: String,
    exchangeId: String,
    resolve: (Unit) -> Unit,
    reject: (Throwable) -> Unit,
) {
    wrapResult { NotifyUploadSuccessButtonResult(this, attachmentID, temporaryChatMessageId, exchangeId)() }
        .onSuccess(resolve)
        .onFailure(reject)
}
