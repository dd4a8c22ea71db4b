package no.ixvora.chatsdk.chat.presentation.actions

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.domain.DeleteLogUseCase
import no.ixvora.chatsdk.chat.domain.GetDownloadLinkLogsUseCase
import no.ixvora.chatsdk.chat.domain.cache.SettingsEvents
import no.ixvora.chatsdk.chat.domain.cache.SettingsEventsFlow
import no.ixvora.chatsdk.chat.models.KindlyEventManager
import no.ixvora.chatsdk.chat.models.KindlyEventUIAction
import no.ixvora.chatsdk.chat.models.KindlyUIActionType
import no.ixvora.chatsdk.chat.presentation.downloadpreview.DownloadContentHolder
import no.ixvora.chatsdk.chat.sdk.data.core.Navigation
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.data.entity.Format

private const val TAG = "ChatActions"

/**
 * User-initiated chat actions: exporting the chat log, deleting it and starting over.
 */
internal object ChatActions {

    /**
     * Emits the download UI event, fetches the chat log in [format] and opens the download preview.
     * Returns true when the download succeeded.
     */
    suspend fun exportChat(
        format: Format,
        downloadChatUseCase: GetDownloadLinkLogsUseCase = MyIsolatedKoinContext.koin.get(),
    ): Boolean {
        // The event goes out before the download starts, so it is emitted even when the download
        // fails. An emission error is only logged and never stops the export.
        emitUiEvent(
            KindlyUIActionType.DOWNLOAD_CHAT,
            mapOf("format" to format.name),
            "error in download chat UI event emission"
        )

        var success = false
        // In the result pair, first is the file name and second is the content. The content is
        // stored before navigating so the preview has something to show.
        downloadChatUseCase.run(format).fold(
            onSuccess = {
                DownloadContentHolder.storeDownloadContent(
                    content = it.second,
                    format = format,
                    filePath = it.first
                )
                Navigation.displayDownloadPreview(
                    url = "downloaded",
                    format = format.name
                )
                success = true
            },
            onFailure = {
                Logger.log(LogLevelEnum.ERROR, TAG, "error downloading chat: ${it.message}")
            }
        )
        return success
    }

    /**
     * Emits the delete UI event, calls the delete-chat endpoint and maps the result into an outcome.
     * Defaults to [DeleteChatOutcome.ConnectionError] until the result says otherwise.
     */
    suspend fun deleteChatLog(
        deleteLogUseCase: DeleteLogUseCase = MyIsolatedKoinContext.koin.get(),
    ): DeleteChatOutcome {
        emitUiEvent(
            KindlyUIActionType.DELETE_CHAT,
            mapOf("reason" to "user_requested"),
            "error in delete chat UI event emission"
        )

        // This stays ConnectionError if fold invokes none of the handlers.
        var outcome: DeleteChatOutcome = DeleteChatOutcome.ConnectionError
        deleteLogUseCase.launch().fold(
            onSuccess = { outcome = DeleteChatOutcome.Success },
            onFailure = { outcome = DeleteChatOutcome.ConnectionError },
            onServerError = { outcome = DeleteChatOutcome.ServerError(it) }
        )
        return outcome
    }

    /**
     * Runs [deleteChatLog] and, only when the delete succeeded, emits [SettingsEvents.StartOver] and then
     * invokes [onDeleted]. A failed delete is logged and its outcome returned as is.
     */
    suspend fun deleteChatAndStartOver(
        deleteLogUseCase: DeleteLogUseCase = MyIsolatedKoinContext.koin.get(),
        settingsEventsFlow: SettingsEventsFlow = MyIsolatedKoinContext.koin.get(),
        onDeleted: () -> Unit = {},
    ): DeleteChatOutcome {
        val outcome = deleteChatLog(deleteLogUseCase)
        when (outcome) {
            is DeleteChatOutcome.Success -> {
                // StartOver is emitted before onDeleted runs, and only after a successful delete.
                // Failures send no event.
                settingsEventsFlow.emit(SettingsEvents.StartOver(null))
                onDeleted()
            }

            else -> Logger.log(LogLevelEnum.ERROR, TAG, "delete chat failed: $outcome")
        }
        return outcome
    }

    /**
     * Emits a user UI action carrying the timestamp and session id plus [extraValues]; failures are only logged.
     */
    private fun emitUiEvent(
        type: KindlyUIActionType,
        extraValues: Map<String, Any>,
        failureMessage: String,
    ) {
        try {
            // A missing chat id becomes an empty string, used both as the action's sessionId and
            // in its properties.
            val sessionId = MyIsolatedKoinContext.koin.get<Session>().chatId ?: ""
            // The timestamp is in seconds with a fraction, e.g. 1234567 ms gives 1234.567. Because
            // extraValues is added last, any key it shares with timestamp or sessionId replaces
            // the built-in value.
            KindlyEventManager.emitUI(
                KindlyEventUIAction(
                    type = type,
                    source = "user",
                    chatId = sessionId,
                    value = mapOf(
                        "timestamp" to System.currentTimeMillis() / 1000.0,
                        "sessionId" to sessionId,
                    ) + extraValues,
                ),
            )
        } catch (e: Exception) {
            // Every exception stops here, so callers of emitUiEvent never see a failure.
            Logger.log(LogLevelEnum.ERROR, TAG, "$failureMessage: ${e.message}")
        }
    }
}
