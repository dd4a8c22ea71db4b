/*
 * Supplies the suspend request that `wrapResult` runs: it posts the file body to `uploadUrl` with
 * the type, chat id and a sender id. When the session has no `botId`, `from` is sent as an empty
 * string.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response

internal class NetworkCallsUploadFileToGssResult(
    private val calls: NetworkCalls,
    private val uploadUrl: String,
    private val type: String,
    private val chatId: String,
    private val fileBody: RequestBody
) : suspend () -> Response<ResponseBody> {
    override suspend fun invoke(): Response<ResponseBody> = calls.api.uploadFile(
        url = uploadUrl,
        type = type,
        from = calls.session.botId?.toString() ?: "",
        chatId = chatId,
        file = fileBody
    )
}
