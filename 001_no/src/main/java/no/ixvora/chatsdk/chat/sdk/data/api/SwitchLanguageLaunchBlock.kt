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
        // The response is neither read nor status-checked, so success yields Unit whenever
        // requestRaw returns without throwing.
        val result = calls.wrapResult<Unit> {
            calls.httpClient.requestRaw(
                endpoint = Endpoint.languageSwitch,
                headers = listOf(
                    HTTPHeader.kindlyChatBubbleToken(calls.session.kindlyToken),
                    HTTPHeader.contentType("application/json")
                ),
                body = HTTPClient.json.encodeToString(LanguageSwitchRequest(languageCode))
                    .toRequestBody("application/json".toMediaType())
            )
        }
        result.onSuccess(resolve)
        result.onFailure(reject)
    }
}
