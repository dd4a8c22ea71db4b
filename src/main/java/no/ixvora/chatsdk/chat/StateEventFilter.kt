/*
 * A collector wrapper that forwards only events whose detail is a State and drops all others.
 * Every value must be a KindlyEvent, or the cast throws.
 */
package no.ixvora.chatsdk.chat

import kotlinx.coroutines.flow.FlowCollector

import no.ixvora.chatsdk.chat.models.KindlyEvent
import no.ixvora.chatsdk.chat.models.KindlyEventDetail

internal class StateEventFilter<T>(private val collector: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        if ((value as KindlyEvent).detail is KindlyEventDetail.State) {
            collector.emit(value)
        }
    }
}
