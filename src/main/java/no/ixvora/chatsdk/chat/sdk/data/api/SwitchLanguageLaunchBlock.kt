/*
 * Sends a language-switch request for the chat session and reports the outcome through callbacks.
 * The class holds the network calls, the target language code and two callbacks, and invoking it
 * posts a JSON body carrying that code. The wrapped result then goes to resolve on success or to
 * reject on failure.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.encodeToString
import no.ixvora.chatsdk.chat.sdk.data.entity.LanguageSwitchRequest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class SwitchLanguageLaunchBlock(
    private val calls: NetworkCalls,
    private val languageCode: String,
    private val resolve: (Unit) -> Unit,
    private val reject: (Throwable) -> Unit
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The response is closed after its status is checked, and a non-success status is
        // reported as a failure carrying the error body.
        val result = calls.wrapResult<Unit> {
            // The session token is read from calls.session each time the block is invoked, not
            // when it is constructed.
            calls.httpClient.requestRaw(
                endpoint = Endpoint.languageSwitch,
                headers = listOf(
                    HTTPHeader.kindlyChatBubbleToken(calls.session.kindlyToken),
                    HTTPHeader.contentType("application/json")
                ),
                body = HTTPClient.json.encodeToString(LanguageSwitchRequest(languageCode))
                    .toRequestBody("application/json".toMediaType())
            ).use { response ->
                if (!response.isSuccessful) {
                    // A missing error body is turned into an empty string, so the exception always
                    // carries a message.
                    throw HttpException(response.code, response.body?.string().orEmpty())
                }
            }
        }
        result.onSuccess(resolve)
        result.onFailure(reject)
    }
}
