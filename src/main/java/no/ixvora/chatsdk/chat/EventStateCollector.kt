/*
 * Lets a collector of states collect a flow of events. Each value is cast to a KindlyEvent with a
 * State detail, and its state is forwarded. Any other value throws ClassCastException.
 */
package no.ixvora.chatsdk.chat

import kotlinx.coroutines.flow.FlowCollector
import no.ixvora.chatsdk.chat.models.KindlyEvent
import no.ixvora.chatsdk.chat.models.KindlyEventDetail
import no.ixvora.chatsdk.chat.models.KindlyEventState

private class EventStateCollector<T>(
    private val collector: FlowCollector<KindlyEventState>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val event = value as KindlyEvent
        val detail = event.detail as KindlyEventDetail.State
        collector.emit(detail.state)
    }
}
