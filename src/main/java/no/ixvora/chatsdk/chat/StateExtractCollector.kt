/*
 * Unwraps each event's State detail into its KindlyEventState payload and hands that to a
 * downstream collector. StateExtractFlow installs it.
 */
package no.ixvora.chatsdk.chat

import kotlinx.coroutines.flow.FlowCollector
import no.ixvora.chatsdk.chat.models.KindlyEvent
import no.ixvora.chatsdk.chat.models.KindlyEventDetail
import no.ixvora.chatsdk.chat.models.KindlyEventState

class StateExtractCollector(
    private val collector: FlowCollector<KindlyEventState>
) : FlowCollector<KindlyEvent> {
    override suspend fun emit(event: KindlyEvent) {
        // Assumes every incoming detail is a State; any other type throws ClassCastException,
        // which a StateEventFilterCollector placed upstream prevents.
        val stateDetail = event.detail as KindlyEventDetail.State
        collector.emit(stateDetail.state)
    }
}
