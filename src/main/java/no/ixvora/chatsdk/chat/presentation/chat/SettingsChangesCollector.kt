/*
 * Turns settings events from a flow into actions on the chat view model. A start-over event
 * publishes a restart UI action through KindlyEventManager, then marks a start-over as pending and
 * re-initialises the model. A cancel event cancels the chat, and the remaining event kinds are
 * accepted without doing anything.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import kotlinx.coroutines.flow.FlowCollector
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.domain.cache.SettingsEvents
import no.ixvora.chatsdk.chat.models.KindlyEventManager
import no.ixvora.chatsdk.chat.models.KindlyEventUIAction
import no.ixvora.chatsdk.chat.models.KindlyUIActionType

internal class SettingsChangesCollector(private val model: ChatViewModel) :
    FlowCollector<SettingsEvents> {
    override suspend fun emit(value: SettingsEvents) {
        when (value) {
            is SettingsEvents.StartOver -> {
                // emit the restart UI event before the chat is re-initialised
                try {
                    // A null chatId becomes an empty string in both the chatId field and the
                    // sessionId entry of the action.
                    val session = model.session
                    // The timestamp is in seconds with a fraction: 1700000000123 ms gives
                    // 1700000000.123.
                    val action = KindlyEventUIAction(
                        type = KindlyUIActionType.RESTART_CHAT,
                        source = "user",
                        chatId = session.chatId ?: "",
                        value = mapOf(
                            "timestamp" to System.currentTimeMillis() / 1000.0,
                            "sessionId" to (session.chatId ?: ""),
                            "languageCode" to (value.language ?: "en"), // pass the language from SettingsEvents.StartOver event
                            "reason" to "user_requested"
                        ),
                    )
                    Logger.log(LogLevelEnum.VERBOSE, model.tag, "about to emit restart chat UI event")
                    KindlyEventManager.emitUI(action)
                    Logger.log(LogLevelEnum.VERBOSE, model.tag, "restart chat UI event emitted successfully")
                } catch (ex: Exception) {
                    // Any exception thrown while building or emitting the action is only logged,
                    // so the restart below still runs.
                    Logger.log(
                        LogLevelEnum.ERROR,
                        model.tag,
                        "error in restart chat UI event emission: ${ex.message}"
                    )
                }


                // The flag is set before reInitials is called, so it is already true while
                // re-initialisation runs.
                model.pendingStartOver.set(true)
                model.reInitials()
            }

            is SettingsEvents.StartOverCompleted -> {
            }

            is SettingsEvents.CancelChat -> {
                // Cancellation is left entirely to the view model; no UI event is emitted for it
                // here.
                model.cancelChat()
            }
            
            is SettingsEvents.StartOverFailed -> {
            }
            
            is SettingsEvents.LanguageChanged -> {
            }
        }
    }
}
