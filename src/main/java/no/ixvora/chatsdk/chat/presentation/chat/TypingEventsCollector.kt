/*
 * Forwards each collected TypingEvent to the view model's handleTypingEvent, one event per emit
 * call.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import kotlinx.coroutines.flow.FlowCollector
import no.ixvora.chatsdk.chat.models.TypingEvent

internal class TypingEventsCollector<T>(
    private val viewModel: ChatViewModel
) : FlowCollector<TypingEvent> {

    override suspend fun emit(event: TypingEvent) {
        viewModel.handleTypingEvent(event)
    }
}
