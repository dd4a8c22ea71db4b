/*
 * Turns an embed data lookup result into a ServerError event on the view model's error flow,
 * carrying the result's error.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import no.ixvora.chatsdk.chat.domain.base.Result
import no.ixvora.chatsdk.chat.sdk.data.entity.OEmbedData

internal class EmbedVideoServerErrorEmitter(
    private val model: ChatViewModel,
    private val result: Result<OEmbedData>,
) {
    suspend fun emit() {
        // The cast requires the result to be a Result.ServerError; any other variant throws
        // ClassCastException.
        model._errorEventFlow.emit(
            ChatViewModel.ErrorEvent.ServerError(
                (result as Result.ServerError).error
            )
        )
    }
}
