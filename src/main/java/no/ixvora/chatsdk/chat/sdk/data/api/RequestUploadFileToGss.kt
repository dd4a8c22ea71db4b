/*
 * Sends file bytes to an upload URL for the current session's chat and reports the outcome through
 * resolve or reject.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import okhttp3.RequestBody

internal suspend fun NetworkCalls.uploadFileToGSSRequest(
    uploadUrl: String,
    type: String,
    fileBody: RequestBody,
    reject: (Throwable) -> Unit,
    resolve: (Unit) -> Unit
) {

    // With no chat id, this calls reject and returns.
    val chatId = session.chatId ?: run {
        reject(Exception("Chat id is null"))
        return
    }

    wrapResult {
        // A missing bot id is sent as an empty string.
        api.uploadFile(uploadUrl, type, session.botId?.toString() ?: "", chatId, fileBody)
    }.onSuccess { response ->
        if (response.isSuccessful) {
            // The body's content is discarded; only whether it is present decides success.
            response.body()?.let {
                resolve(Unit)
            } ?: run {
                reject(Exception("Response body is null"))
            }
        } else {
            reject(
                Exception("${response.errorBody()?.string()}")
            )
        }
    }.onFailure { error ->
        reject(error)
    }
}
