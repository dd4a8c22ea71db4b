package no.ixvora.chatsdk.chat.presentation.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.sdk.data.core.Session

/**
 * All lateinit fields must be assigned before reset(), clearAction() or setClosingState() run;
 * reading one earlier throws UninitializedPropertyAccessException.
 */
class ChatViewModel() : ViewModel() {

    private lateinit var session: Session

    internal lateinit var tag: LoggerEnum
    private lateinit var chatMutableStateFlow: MutableStateFlow<ConversationUiState>
    private lateinit var listMessages: MutableList<MessageChat>
    private lateinit var listUnreadMessages: MutableList<MessageChat>
    private var typingDelay: Long = 0
    private lateinit var _typingIndicatorVisible: MutableStateFlow<Boolean>

    internal lateinit var pushEventSharedFlow: MutableSharedFlow<PusherEvent>

    private lateinit var isSentMessage: AtomicBoolean
    private lateinit var recentUploadIds: MutableSet<String>
    private lateinit var recentUploadMessageIds: MutableSet<String>
    private lateinit var initializationInProgress: AtomicBoolean

    private var initializationJob: Job? = null
    private var typingEventTimer: Job? = null

    sealed class ErrorEvent {
        object MessageSendError : ErrorEvent()
        data class ServerError(val error: String) : ErrorEvent()
    }

    sealed class PusherEvent {
        object ReInitial : PusherEvent()
        object Connect : PusherEvent()
        object Disconnect : PusherEvent()
        object Subscribe : PusherEvent()
        object UnSubscribe : PusherEvent()
        object MessageSendError : PusherEvent()
        object ConnectAndSubscribe : PusherEvent()
        object MessageUpdate : PusherEvent()
        data class ServerError(val error: String) : PusherEvent()
    }

    companion object

    fun clearAction() {
        // toList() copies the list, so later changes to listMessages do not alter the state
        // already emitted; the null drops any pending action.
        chatMutableStateFlow.value = ConversationUiState.MessagesState(listMessages.toList(), null)
    }
    /**
     * Force reinitialize the ViewModel
     */
    fun forceReinitialize() {
        Logger.log(tag, "Force reinitializing ChatViewModel")
        // Reset runs first so the old initialization job and typing timer are cancelled and the
        // lists emptied before initializeChat() starts.
        reset()
        initializeChat()
    }

    /**
     * Switch the UI to the closing state
     */
    fun setClosingState() {
        Logger.log(LogLevelEnum.DEBUG, "CHAT_VIEW_STATE", "\uD83D\uDD04 Setting UI state to ClosingState")
        SentryHelper.addBreadcrumb(
            "cancel_flow",
            "ChatViewModel.setClosingState() - UI transitioning to ClosingState",
            null,
        )
        chatMutableStateFlow.value = ConversationUiState.ClosingState
    }

    /**
     * Clear the ViewModel state for fresh initialization
     */
    @Synchronized
    fun reset() {
        Logger.log(LogLevelEnum.DEBUG, "CHAT_VIEW_RESET", "\uD83D\uDD04 reset() called - Resetting ChatViewModel to fresh state")
        SentryHelper.addBreadcrumb(
            "cancel_flow",
            "ChatViewModel.reset() called",
            null,
            mapOf(
                "currentUiState" to chatMutableStateFlow.value.javaClass.simpleName,
                "initializationInProgress" to initializationInProgress.get().toString(),
                "messageCount" to listMessages.size.toString(),
                "thread" to Thread.currentThread().name
            )
        )
        Logger.log(LogLevelEnum.DEBUG, "CHAT_VIEW_RESET", "\uD83D\uDD0D Current initialization in progress: ${initializationInProgress.get()}")
        Logger.log(LogLevelEnum.DEBUG, "CHAT_VIEW_RESET", "\uD83D\uDD0D Current thread: ${Thread.currentThread().name}")
        // Log the stack trace to see who called reset
        Logger.log(LogLevelEnum.DEBUG, "CHAT_VIEW_RESET", "\uD83D\uDD0D Stack trace of reset() call:")
        // Only the first 10 frames are logged; the earliest ones are the stack-trace call and
        // reset() itself.
        Thread.currentThread().stackTrace.take(10).forEachIndexed { index, element ->
            Logger.log(LogLevelEnum.DEBUG, "CHAT_VIEW_RESET", "\uD83D\uDD0D   [$index] $element")
        }

        // Cancel any ongoing initialization
        initializationJob?.cancel()
        initializationJob = null

        // Cancel typing timer
        typingEventTimer?.cancel()
        typingEventTimer = null

        // Clear state
        initializationInProgress.set(false)
        _typingIndicatorVisible.value = false

        // Clear message state
        isSentMessage.set(false)
        listMessages.clear()
        listUnreadMessages.clear()
        recentUploadIds.clear()
        recentUploadMessageIds.clear()

        // Reset session
        session.clearMessages()

        // Becomes 1000 ms after a reset, although the field starts at 0.
        typingDelay = 1000L

        // Set initial loading state
        chatMutableStateFlow.value =
            ConversationUiState.LoadingState

        // tryEmit does not suspend; with no subscribers, or a full subscriber buffer, Disconnect
        // is dropped and the result is ignored.
        viewModelScope.launch {
            pushEventSharedFlow.tryEmit(PusherEvent.Disconnect)
        }

        Logger.log(LogLevelEnum.DEBUG, "CHAT_VIEW_RESET", "\u2705 ChatViewModel reset complete")
    }



}
