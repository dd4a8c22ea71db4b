/*
 * Handles a successful leave-handover-queue call by feeding ChatManager an all-false, all-null
 * TakeoverData from the ConnectAPI source, then passing the Unit on to resolve.
 */
package no.ixvora.chatsdk.chat.sdk.domain

import no.ixvora.chatsdk.chat.sdk.data.entity.TakeoverData

class LeaveHandoverQueueSuccess(
    private val chatManager: ChatManager,
    private val resolve: (Unit) -> Unit
) : (Unit) -> Unit {
    override fun invoke(it: Unit) {
        chatManager.processHandoverData(
            TakeoverData(
                false,
                false,
                null,
                null,
                null,
                null,
                null
            ),
            EventSource.ConnectAPI
        )
        resolve(it)
    }
}
