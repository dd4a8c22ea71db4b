/*
 * Adapts the view model to a FlowCollector, so each collected TypingEvent is passed to
 * handleTypingEvent in turn.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import kotlinx.coroutines.flow.FlowCollector
import no.ixvora.chatsdk.chat.models.TypingEvent

class TypingEventCollector(private val viewModel: ChatViewModel) : FlowCollector<TypingEvent> {
    override suspend fun emit(event: TypingEvent) {
        viewModel.handleTypingEvent(event)
    }
}
