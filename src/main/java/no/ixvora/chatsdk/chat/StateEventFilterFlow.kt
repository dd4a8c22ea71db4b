package no.ixvora.chatsdk.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import no.ixvora.chatsdk.chat.models.KindlyEvent

/**
 * Wrapper class for Flow<KindlyEvent> that provides State event filtering
 */
class StateEventFilterFlow(
    private val upstream: Flow<KindlyEvent>
) : Flow<KindlyEvent> {
    override suspend fun collect(collector: FlowCollector<KindlyEvent>) {
        // Each collect starts a new upstream collection, passing through only State events.
        upstream.collect(StateEventFilterCollector(collector))
    }
}
