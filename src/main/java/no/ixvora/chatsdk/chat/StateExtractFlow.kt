/*
 * Presents a KindlyEvent flow as a flow of KindlyEventState by routing each collection through a
 * StateExtractCollector.
 */
package no.ixvora.chatsdk.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import no.ixvora.chatsdk.chat.models.KindlyEvent
import no.ixvora.chatsdk.chat.models.KindlyEventState

/**
 * Wrapper class for Flow<KindlyEvent> that provides State event extraction
 */
class StateExtractFlow(
    private val upstream: Flow<KindlyEvent>
) : Flow<KindlyEventState> {
    /**
     * Each collect call subscribes to upstream anew with a fresh StateExtractCollector, so
     * upstream must emit only State events, for example by being wrapped in StateEventFilterFlow
     * first.
     */
    override suspend fun collect(collector: FlowCollector<KindlyEventState>) {
        upstream.collect(StateExtractCollector(collector))
    }
}
