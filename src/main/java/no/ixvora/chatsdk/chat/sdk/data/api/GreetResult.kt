/*
 * Sends the greet request with the session's chat bubble token header; returning normally means
 * the status was successful.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

internal class GreetResult(private val calls: NetworkCalls) {
    suspend operator fun invoke() {
        calls.httpClient
            .requestRaw(
                endpoint = Endpoint.greet,
                headers = listOf(
                    HTTPHeader.kindlyChatBubbleToken(calls.session.kindlyToken)
                )
            )
            .use { response ->
                if (!response.isSuccessful) {
                    // use closes the response even when this throws.
                    throw HttpException(response.code, "HTTP ${response.code}")
                }
            }
    }
}
