/*
 * Packages the trigger dialogue API call as a suspend function object for wrapResult to invoke.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.sdk.data.entity.MessageActionResponse
import no.ixvora.chatsdk.chat.sdk.data.entity.TriggerDialogueRequest
import retrofit2.Response

internal class TriggerDialogueResult(private val calls: NetworkCalls, private val id: String) : suspend () -> Response<MessageActionResponse> {
    override suspend operator fun invoke(): Response<MessageActionResponse> = with(calls) {
        // The id is sent as exchangeId, using the session token read at invocation time.
        api.triggerDialog(session.kindlyToken, TriggerDialogueRequest(exchangeId = id))
    }
}
