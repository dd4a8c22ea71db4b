/*
 * Broadcasts bot and agent typing starts and stops through one process-wide shared flow. Each
 * helper builds a TypingEvent and hands it to emitTypingEvent, which emits it without suspending
 * the caller.
 */
package no.ixvora.chatsdk.chat.models

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

object TypingEventManager {
    /**
     * With no replay, late collectors miss past events, and events sent when there is no collector
     * are dropped. One buffer slot lets emit return before a slow collector catches up.
     */
    private val _typingEventFlow = MutableSharedFlow<TypingEvent>(
        replay = 0,
        extraBufferCapacity = 1
    )
    val typingEventFlow: SharedFlow<TypingEvent> = _typingEventFlow.asSharedFlow()

    fun emitTypingEvent(event: TypingEvent) {
        // Each call makes a fresh scope on the main dispatcher, so emitTypingEvent returns before
        // the event is sent.
        CoroutineScope(Dispatchers.Main).launch {
            _typingEventFlow.emit(event)
        }
    }

    fun emitBotStartedTyping(duration: Long? = null) {
        emitTypingEvent(TypingEvent(
            type = TypingEventType.STARTED,
            sender = TypingEventSender.BOT,
            duration = duration
        ))
    }

    fun emitBotStoppedTyping() {
        emitTypingEvent(TypingEvent(
            type = TypingEventType.STOPPED,
            sender = TypingEventSender.BOT
        ))
    }

    fun emitAgentStartedTyping(duration: Long? = null) {
        emitTypingEvent(TypingEvent(
            type = TypingEventType.STARTED,
            sender = TypingEventSender.AGENT,
            duration = duration
        ))
    }

    fun emitAgentStoppedTyping() {
        emitTypingEvent(TypingEvent(
            type = TypingEventType.STOPPED,
            sender = TypingEventSender.AGENT
        ))
    }
}
