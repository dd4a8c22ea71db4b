/*
 * Sends a file body with PUT to a caller-supplied upload URL, with content-type, bot id and chat
 * id headers, and reports the outcome through the resolve or reject callbacks.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import okhttp3.RequestBody

internal suspend fun NetworkCalls.uploadFileToGssInternal(
    type: String,
    fileBody: RequestBody,
    uploadURL: String,
    resolve: (Unit) -> Unit,
    reject: (Throwable) -> Unit,
) {
    // Without a chat id the upload is rejected.
    val chatId = session.chatId ?: run {
        reject(IllegalStateException("Chat id is not available"))
        return
    }

    wrapResult {
        val endpoint = Endpoint(
            url = "",
            method = HTTPMethod.PUT
        )

        val headers = listOf(
            HTTPHeader.googleUploadContentType(type),
            HTTPHeader.googleUploadBotId(session.botId?.toString() ?: ""),
            HTTPHeader.googleUploadChatId(chatId),
        )

        // The request goes to uploadURL, which is passed separately here rather than through the
        // endpoint.
        httpClient.requestRaw<Unit>(endpoint, headers, requestBody = fileBody, url = uploadURL)
        Unit
    }
        .onSuccess { resolve(it) }
        .onFailure { reject(it) }
}
