/*
 * Completes an end-of-handover request by clearing handover state. When invoked, it hands
 * processHandoverData a TakeoverData with both takeover flags false and every agent and queue
 * field null, tagged ConnectAPI.
 */
package no.ixvora.chatsdk.chat.sdk.domain

import no.ixvora.chatsdk.chat.sdk.data.entity.TakeoverData

private class EndHandoverResolve(
    private val manager: ChatManager,
    private val resolve: (param: Unit) -> Unit
) : (Unit) -> Unit {
    override fun invoke(p1: Unit) {
        manager.processHandoverData(
            TakeoverData(
                hasRequestedTakeover = false,
                takeOver = false,
                avatar = null,
                name = null,
                supportsAttachments = null,
                handoverQueuePosition = null,
                handoverWaitTimeEstimate = null
            ), EventSource.ConnectAPI
        )
        // Resolve runs only after processHandoverData returns, so an exception there skips it.
        resolve(Unit)
    }
}
