/*
 * Wraps a downstream collector and forwards only events whose detail is a State, dropping all
 * others without error. StateEventFilterFlow installs one around each collector.
 */
package no.ixvora.chatsdk.chat

import kotlinx.coroutines.flow.FlowCollector
import no.ixvora.chatsdk.chat.models.KindlyEvent
import no.ixvora.chatsdk.chat.models.KindlyEventDetail

class StateEventFilterCollector(
    private val collector: FlowCollector<KindlyEvent>
) : FlowCollector<KindlyEvent> {
    override suspend fun emit(event: KindlyEvent) {
        if (event.detail is KindlyEventDetail.State) {
            collector.emit(event)
        }
    }
}
