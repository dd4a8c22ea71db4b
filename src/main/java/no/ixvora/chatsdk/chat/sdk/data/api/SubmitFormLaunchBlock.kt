/*
 * Posts a form submission to the submit-form endpoint as JSON, with a header built from the
 * session's kindly token, and hands the decoded reply to resolve or the failure to reject. The
 * body is read into a string before the status check, so both the success decode and the error
 * path work from the same text.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.encodeToString
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.request.SubmitFormRequest
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.SubmitFormResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class SubmitFormLaunchBlock(
    private val calls: NetworkCalls,
    private val request: SubmitFormRequest,
    private val resolve: (SubmitFormResponse) -> Unit,
    private val reject: (Throwable) -> Unit
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val result = calls.wrapResult {
            val response = calls.httpClient.requestRaw(
                Endpoint.submitForm,
                listOf(HTTPHeader.kindlyChatBubbleToken(calls.session.kindlyToken)),
                emptyMap(),
                HTTPClient.json.encodeToString(request).toRequestBody("application/json".toMediaType()),
                null
            )
            // A missing body throws IOException before the status is checked, even for an error
            // status.
            val responseStr = response.body?.string() ?: throw IOException("Empty response body")
            if (response.isSuccessful) {
                HTTPClient.json.decodeFromString<SubmitFormResponse>(responseStr)
            } else {
                Logger.log(LogLevelEnum.ERROR, "HTTPClient", "HTTP ${response.code}: $responseStr")
                // Any non-successful status is logged, then becomes an HttpException carrying the
                // code and the raw body text.
                throw HttpException(response.code, responseStr)
            }
        }
        // Exactly one callback runs, since the Result holds either a decoded response or a
        // failure.
        result.onSuccess(resolve)
        result.onFailure(reject)
    }
}
