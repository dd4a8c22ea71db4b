/*
 * Runs the byte upload in a coroutine. It needs a chat id from the session, runs the request
 * through `calls.wrapResult`, then turns the outcome into `resolve(Unit)` or `reject`.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import kotlinx.coroutines.CoroutineScope
import okhttp3.RequestBody

internal class NetworkCallsUploadFileToGssCoroutine(
    private val calls: NetworkCalls,
    private val uploadUrl: String,
    private val type: String,
    private val fileBody: RequestBody,
    private val reject: (Throwable) -> Unit,
    private val resolve: (Unit) -> Unit
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        // Without a chat id no request is made: `reject` is called and the function returns.
        val chatId = calls.session.chatId ?: return reject(Exception("Chat ID is null"))
        val result = calls.wrapResult(
            NetworkCallsUploadFileToGssResult(calls, uploadUrl, type, chatId, fileBody)
        )
        result.onSuccess { response ->
            if (response.isSuccessful) {
                // A successful status with a null body is still treated as a failure.
                if (response.body() != null) {
                    resolve(Unit)
                } else {
                    reject(Exception("Response body is null"))
                }
            } else {
                // The error body text becomes the exception message. With no error body, the
                // message is the text "null".
                reject(Exception("${response.errorBody()?.string()}"))
            }

        }
        result.onFailure(reject)
    }
}
