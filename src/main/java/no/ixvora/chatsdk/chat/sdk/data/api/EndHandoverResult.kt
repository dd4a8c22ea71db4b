/*
 * Performs the end-handover API call using the session's token.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

internal class EndHandoverResult(val calls: NetworkCalls) {
    suspend operator fun invoke() =
        calls.api.endHandover(
            calls.session.kindlyToken
        )
}
