/*
 * Emits a ServerError carrying the error text from an OEmbedData result on _errorEventFlow; the
 * result must be Result.ServerError or the cast throws.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import no.ixvora.chatsdk.chat.domain.base.Result
import no.ixvora.chatsdk.chat.sdk.data.entity.OEmbedData

private suspend fun embedVideoSourceServerError(
    viewModel: ChatViewModel,
    result: Result<OEmbedData>
) {
    viewModel._errorEventFlow.emit(ChatViewModel.ErrorEvent.ServerError((result as Result.ServerError).error))
}
