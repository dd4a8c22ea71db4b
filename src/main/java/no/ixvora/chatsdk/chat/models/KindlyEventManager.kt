/*
 * Broadcasts chat SDK events to any number of collectors through one process-wide shared flow.
 * Each emit method wraps its arguments in a KindlyEvent of the matching type and detail. It pushes
 * the event with the non-suspending tryEmit, so callers need no coroutine. A new collector first
 * receives up to the ten most recent events, then live ones.
 */
package no.ixvora.chatsdk.chat.models

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger

/**
 * Singleton that distributes emitted chat events to whatever Flow collectors exist.
 */
object KindlyEventManager {

    /**
     * Replay lets late subscribers see recent events, and the extra buffer lets tryEmit succeed
     * while collectors lag. Under the default suspend policy, tryEmit returns false and drops the
     * event once a lagging collector fills both.
     */
    private val _eventsFlow = MutableSharedFlow<KindlyEvent>(
        replay = 10,
        extraBufferCapacity = 50
    )

    /**
     * Read-only view, so outside code can collect but not emit.
     */
    val events: Flow<KindlyEvent> = _eventsFlow.asSharedFlow()

    fun emitLoad(settings: KindlyEventSettings) {
        val e = KindlyEvent(type = KindlyEventType.LOAD, detail = KindlyEventDetail.Load(settings))
        // The returned flag is only logged, and false means this event was dropped.
        val success = _eventsFlow.tryEmit(e)
        Logger.log(LogLevelEnum.VERBOSE, "KindlyEvent", "KindlyEventManager.emitLoad called! Event: ${e.type.value}, Success: $success")
    }

    fun emitMessage(message: KindlyEventMessage, allMessages: List<KindlyEventMessage>) {
        val e = KindlyEvent(
            type = KindlyEventType.MESSAGE,
            detail = KindlyEventDetail.Message(message, allMessages)
        )
        _eventsFlow.tryEmit(e)
    }

    fun emitButtonClick(button: KindlyEventButton, buttonType: String, chat: List<KindlyEventMessage>, message: KindlyEventMessage) {
        val e = KindlyEvent(
            type = KindlyEventType.BUTTON_CLICK,
            detail = KindlyEventDetail.ButtonClick(button, buttonType, chat, message)
        )
        _eventsFlow.tryEmit(e)
    }

    fun emitUI(action: KindlyEventUIAction) {
        val e = KindlyEvent(
            type = KindlyEventType.UI,
            detail = KindlyEventDetail.UI(action)
        )
        _eventsFlow.tryEmit(e)
    }

    fun emitGlobalIcon(action: KindlyEventGlobalIcon) {
        val e = KindlyEvent(
            type = KindlyEventType.GLOBAL_ICON,
            detail = KindlyEventDetail.GlobalIcon(action)
        )
        _eventsFlow.tryEmit(e)
    }

    fun emitState(state: KindlyEventState) {
        val e = KindlyEvent(type = KindlyEventType.STATE, detail = KindlyEventDetail.State(state))
        val success = _eventsFlow.tryEmit(e)
        Logger.log(LogLevelEnum.VERBOSE, "KindlyEvent", "KindlyEventManager.emitState called! State: isConnected=${state.isConnected}, Success: $success")
    }
}
