/*
 * Turns settings events from a flow into calls on the wrapped ChatViewModel. A StartOver first
 * announces a RESTART_CHAT UI action built from the Session in the isolated Koin root scope, then
 * reinitialises the view model. A CancelChat goes straight to cancelChat. The collector keeps no
 * state of its own, so each event is handled alone, in the order the flow delivers it.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import kotlinx.coroutines.flow.FlowCollector
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.domain.cache.SettingsEvents
import no.ixvora.chatsdk.chat.models.KindlyEventManager
import no.ixvora.chatsdk.chat.models.KindlyEventUIAction
import no.ixvora.chatsdk.chat.models.KindlyUIActionType
import no.ixvora.chatsdk.chat.sdk.data.core.Session

internal class SettingsEventsCollector<T>(
    private val viewModel: ChatViewModel
) : FlowCollector<SettingsEvents> {

    /**
     * Collection is sequential, so the next settings event is not delivered until the chosen
     * handler returns.
     */
    override suspend fun emit(settingsEvent: SettingsEvents) {
        // Event kinds other than StartOver and CancelChat fall to the empty branch and are
        // ignored.
        when (settingsEvent) {
            is SettingsEvents.StartOver -> {
                // A failure to resolve the session or emit the event is logged and swallowed, so
                // reInitials below still runs.
                try {
                    // Get session data for the UI event
                    val sessionData = MyIsolatedKoinContext.koin.scopeRegistry.rootScope.get<Session>()

                    // Emit restart chat UI event
                    val restartChatEvent = KindlyEventUIAction(
                        type = KindlyUIActionType.RESTART_CHAT,
                        source = "user",
                        chatId = sessionData.chatId ?: "",
                        value = mapOf(
                            "timestamp" to (System.currentTimeMillis() / 1000.0),
                            "sessionId" to (sessionData.chatId ?: ""),
                            "languageCode" to (settingsEvent.language ?: "en"),
                            "reason" to "user_requested"
                        )
                    )

                    Logger.log(
                        LogLevelEnum.VERBOSE,
                        viewModel.tag,
                        "about to emit restart chat UI event"
                    )
                    // The payload timestamp is epoch seconds as a Double: 1700000123456 ms becomes
                    // 1700000123.456. A null chatId is sent as an empty string, and a null
                    // language is sent as "en".
                    KindlyEventManager.emitUI(restartChatEvent)
                    Logger.log(
                        LogLevelEnum.VERBOSE,
                        viewModel.tag,
                        "restart chat UI event emitted successfully"
                    )
                } catch (e: Exception) {
                    Logger.log(
                        LogLevelEnum.ERROR,
                        viewModel.tag,
                        "error in restart chat UI event emission: ${e.message}"
                    )
                }

                // Runs for StartOver whether or not the UI event was emitted.
                viewModel.reInitials()
            }

            is SettingsEvents.CancelChat -> {
                // A cancel emits no UI event; only the view model is told.
                viewModel.cancelChat()
            }

            else -> {}
        }
    }
}
