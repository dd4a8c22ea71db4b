/*
 * ViewModel for a chat download preview, exposing a state flow that starts at Loading and ends at
 * ContentLoaded or Error. downloadAndDisplayContent first reuses content from
 * DownloadContentHolder when its format matches the request. Otherwise it emits a DOWNLOAD_CHAT UI
 * event built from the Session in the isolated Koin context, then runs the download use case in
 * viewModelScope. Once content is loaded, further download calls are ignored until resetState puts
 * the state back to Loading.
 */
package no.ixvora.chatsdk.chat.presentation.downloadpreview

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.ExceptionLogger
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.domain.GetDownloadLinkLogsUseCase
import no.ixvora.chatsdk.chat.models.KindlyEventManager
import no.ixvora.chatsdk.chat.models.KindlyEventUIAction
import no.ixvora.chatsdk.chat.models.KindlyUIActionType
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.data.entity.Format
import org.koin.core.Koin
import org.koin.core.component.KoinComponent

class DownloadPreviewViewModel(
    private val downloadChatUseCase: GetDownloadLinkLogsUseCase
) : ViewModel(), KoinComponent {
    /**
     * Makes KoinComponent lookups in this class resolve against the isolated SDK container rather
     * than the global Koin instance.
     */
    override fun getKoin(): Koin {
        return MyIsolatedKoinContext.koin
    }

    /**
     * Only this class writes the state; starting at Loading lets the screen show progress before
     * any download call arrives.
     */
    private val _uiState = MutableStateFlow<DownloadPreviewUiState>(DownloadPreviewUiState.Loading)
    val uiState: StateFlow<DownloadPreviewUiState> = _uiState

    // Puts the state back to Loading
    fun resetState() {
        Logger.log(LogLevelEnum.VERBOSE, "DownloadPreviewViewModel", " ViewModel state reset to Loading")
        // Leaving ContentLoaded also clears the guard at the top of downloadAndDisplayContent, so
        // the next call downloads again.
        _uiState.value = DownloadPreviewUiState.Loading
    }

    /**
     * Callers observe the outcome through uiState, since the method returns nothing.
     */
    fun downloadAndDisplayContent(format: Format) {
        Logger.log(LogLevelEnum.VERBOSE, "DownloadPreviewViewModel", " === STARTING downloadAndDisplayContent ===")
        Logger.log(LogLevelEnum.VERBOSE, "DownloadPreviewViewModel", " Format: ${format.name}")
        Logger.log(LogLevelEnum.VERBOSE, "DownloadPreviewViewModel", " Current UI state: ${_uiState.value}")
        Logger.log(LogLevelEnum.VERBOSE, "DownloadPreviewViewModel", " Current UI state class: ${_uiState.value::class.simpleName}")
        
        // Content already loaded: nothing to do
        if (_uiState.value is DownloadPreviewUiState.ContentLoaded) {
            Logger.log(LogLevelEnum.VERBOSE, "DownloadPreviewViewModel", " \u274c IGNORING - Content already loaded, current state: ContentLoaded")
            return
        }
        
        // Cached download content, if any
        val cachedContent = DownloadContentHolder.getDownloadContent()
        Logger.log(LogLevelEnum.VERBOSE, "DownloadPreviewViewModel", " Cached content available: ${cachedContent != null}")
        if (cachedContent != null) {
            Logger.log(LogLevelEnum.VERBOSE, "DownloadPreviewViewModel", " Cached format: ${cachedContent.format}, requested: $format")
            Logger.log(LogLevelEnum.VERBOSE, "DownloadPreviewViewModel", " Format match: ${cachedContent.format == format}")
        }
        
        // A cached entry with a different format is not used and is not cleared here; the method
        // falls through to a fresh download.
        if (cachedContent != null && cachedContent.format == format) {
            Logger.log(LogLevelEnum.VERBOSE, "DownloadPreviewViewModel", " \u2705 USING CACHED CONTENT - Content length: ${cachedContent.content.length}")
            Logger.log(LogLevelEnum.VERBOSE, "DownloadPreviewViewModel", " Setting state to ContentLoaded...")
            _uiState.value = DownloadPreviewUiState.ContentLoaded(cachedContent.filePath, cachedContent.content)
            Logger.log(LogLevelEnum.VERBOSE, "DownloadPreviewViewModel", " \u2705 STATE SET TO: ${_uiState.value::class.simpleName}")
            return
        }
        // If the session lookup or the event emission throws, the error is only logged and the
        // download still goes ahead. A null chatId is sent as an empty string. The timestamp is in
        // seconds with a fraction, so 1500 ms becomes 1.5.
        try {
            // Session from the isolated Koin root scope
            val session = MyIsolatedKoinContext.koin.scopeRegistry.rootScope.get<Session>()
            KindlyEventManager.emitUI(
                KindlyEventUIAction(
                    type = KindlyUIActionType.DOWNLOAD_CHAT,
                    source = "user",
                    chatId = session.chatId ?: "",
                    value = mapOf(
                        "timestamp" to (System.currentTimeMillis() / 1000.0),
                        "sessionId" to (session.chatId ?: ""),
                        "format" to format.name
                    )
                )
            )
        } catch (e: Exception) {
            ExceptionLogger.logException(e, StringBuilder("error in download chat UI event emission: "), Logger, LogLevelEnum.ERROR, "DownloadPreviewViewModel")
        }
        Logger.log(LogLevelEnum.VERBOSE, "DownloadPreviewViewModel", " Setting state to Loading")
        // Set even when the previous state was Error, so a retry shows progress again instead of
        // the old message.
        _uiState.value = DownloadPreviewUiState.Loading

        // Tied to viewModelScope, so the coroutine is cancelled when the ViewModel is cleared and
        // then makes no late state update.
        viewModelScope.launch(Dispatchers.Main) {
            Logger.log(LogLevelEnum.VERBOSE, "DownloadPreviewViewModel", " Executing download use case")
            val result = downloadChatUseCase.run(format)
            // On success, the value is destructured into filePath and content. On failure, the
            // error is logged at VERBOSE and again at ERROR, and the UI gets a fixed message
            // rather than the error's own text.
            result.fold(
                { (filePath, content) ->
                    Logger.log(LogLevelEnum.VERBOSE, "DownloadPreviewViewModel", " Download successful - Content length: ${content.length}")
                    _uiState.value = DownloadPreviewUiState.ContentLoaded(filePath, content)
                },
                { err ->
                    ExceptionLogger.logException(err, StringBuilder(" Download failed - "), Logger, LogLevelEnum.VERBOSE, "DownloadPreviewViewModel")
                    _uiState.value = DownloadPreviewUiState.Error("Failed to download chat content")
                    ExceptionLogger.logException(err, StringBuilder("error downloading chat: "), Logger, LogLevelEnum.ERROR, "DownloadPreviewViewModel")
                }
            )
        }
    }
}
