package no.ixvora.chatsdk.chat.presentation.chat

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.core.metrics.MetricKeys
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.obfuscated.ExceptionLogger

internal class ChatViewModel() : ViewModel() {
    private val tag = LoggerEnum.CHAT_TAG

    private val isSentMessage = AtomicBoolean(false)

    /**
     * Leave the handover queue.
     */
    fun leaveHandoverQueue() {
        // Failures are logged and reported but not rethrown, and the UI state is left unchanged.
        viewModelScope.launch {
            try {
                chatManager.leaveHandoverQueue().await()
                Logger.log(tag, "leaveHandoverQueue success")
            } catch (e: Exception) {
                Logger.log(tag, "leaveHandoverQueue failed: ${e.message}")
                SentryHelper.reportError(e, tags = mapOf("action" to "leave_handover_queue"))
            }
        }
    }

    /**
     * End handover.
     */
    fun endHandover() {
        // Failures are logged and reported but not rethrown, and the UI state is left unchanged.
        viewModelScope.launch {
            try {
                chatManager.endHandover().await()
                Logger.log(tag, "endHandover success")
            } catch (e: Exception) {
                Logger.log(tag, "endHandover failed: ${e.message}")
                SentryHelper.reportError(e, tags = mapOf("action" to "end_handover"))
            }
        }
    }

    fun onReceivedUriFromGallery(
        uri: Uri,
        exchangeId: String
    ) {
        Logger.log(tag, "onReceivedUriFromGallery: Starting upload for URI: $uri, exchangeId: $exchangeId")
        viewModelScope.launch {
            try {
                // The flag is true only for about 100 ms, and it is cleared before the upload
                // starts. The upload therefore begins at least that long after this call.
                isSentMessage.set(true)
                delay(100)
                isSentMessage.set(false)
                
                chatManager.uploadFile(uri, exchangeId, onAttachmentIdAvailable = { attachmentId ->
                    // Track attachment ID as soon as it is available (before full result)
                    recentUploadIds.add(attachmentId)
                    Logger.log(tag, "onReceivedUriFromGallery: Early tracking attachment ID: $attachmentId")
                }).fold({ resultMessage ->
                    MetricsService.sendEvent(
                        MetricKeys.ATTACHMENT_UPLOAD,
                        tags = mapOf("status" to "completed", "source" to "gallery")
                    )
                    Logger.log(tag, "onReceivedUriFromGallery: Upload successful, result: $resultMessage")
                    Logger.log(tag, "onReceivedUriFromGallery: Result imageCarousel size: ${resultMessage.imageCarousel?.size ?: 0}")
                    
                    // Also track any attachment IDs from resultMessage that are not tracked yet
                    resultMessage.imageCarousel?.forEach { attachment ->
                        attachment.id?.let { attachmentId ->
                            if (!recentUploadIds.contains(attachmentId)) {
                                // The contains check stops an ID already added by the early
                                // callback from being added a second time.
                                recentUploadIds.add(attachmentId)
                                Logger.log(tag, "onReceivedUriFromGallery: Additional tracking attachment ID: $attachmentId")
                            }
                        }
                    }
                    
                    // Check if another message of the current user with the same attachment IDs
                    // (or, without attachment IDs, the same content) is already in the list
                    val newAttachmentIds = resultMessage.imageCarousel?.mapNotNull { it.id }?.toSet() ?: emptySet()
                    // Matches another message of the current user, excluding the result itself.
                    // With attachment IDs, one shared ID is enough: new {a, b} against existing
                    // {b, c} intersects to {b}, so it counts as present. Without IDs, the text
                    // must be equal and non-empty.
                    val messageExists = listMessages.any { 
                        if (it.isMine && it.id != resultMessage.id) {
                            if (newAttachmentIds.isNotEmpty()) {
                                val existingAttachmentIds = it.imageCarousel?.mapNotNull { attachment -> attachment.id }?.toSet() ?: emptySet()
                                val intersection = existingAttachmentIds.intersect(newAttachmentIds)
                                intersection.isNotEmpty()
                            } else {
                                // Without attachment IDs, compare by message content
                                !resultMessage.message.isNullOrEmpty() &&
                                it.message == resultMessage.message
                            }
                        } else {
                            false
                        }
                    }
                    
                    // A match skips the add, the event and the UI update, but onUploadCompleted
                    // below still runs.
                    if (messageExists) {
                        Logger.log(tag, "onReceivedUriFromGallery: Server message already in list, skipping local add")
                    } else {
                        // Add message to list and emit event
                        addMessageToList(resultMessage)

                        emitMessageAddedEvent()
                        updateUIState()
                        Logger.log(tag, "onReceivedUriFromGallery: Upload message added to UI")
                    }

                    // This runs in its own coroutine, so the success branch returns without
                    // waiting for onUploadCompleted.
                    viewModelScope.launch {
                        chatManager.onUploadCompleted(resultMessage, this@ChatViewModel)
                    }
                }, { exception ->
                    // Handle upload failure
                    Logger.log(
                        LogLevelEnum.ERROR,
                        tag,
                        "onReceivedUriFromGallery: Upload failed with exception: ${exception.message}"
                    )
                    exception.printStackTrace()
                    // A failed Result sets the error state. Exceptions thrown outside the Result
                    // reach the catch below instead.
                    chatMutableStateFlow.value = ConversationUiState.MessageSentErrorState
                })
            } catch (e: Exception) {
                // This catches exceptions thrown by uploadFile itself or by the success branch,
                // and both paths end in MessageSentErrorState.
                ExceptionLogger.logException(e, StringBuilder("onReceivedUriFromGallery: Unexpected exception: "), Logger, LogLevelEnum.ERROR, tag)
                SentryHelper.reportError(e, tags = mapOf("action" to "gallery_upload"))
                chatMutableStateFlow.value = ConversationUiState.MessageSentErrorState
            }
        }
    }

    /**
     * Fetch latest messages with delay
     */
    internal fun fetchLatestMessagesDelayed(delayMs: Long) {
        viewModelScope.launch {
            chatManager.fetchLatestMessagesDelayed(delayMs, this@ChatViewModel)
        }
    }

    fun downloadFile(url: String) {
            // The "started" event is sent on the calling thread before the coroutine is launched.
            MetricsService.sendEvent(
                MetricKeys.ATTACHMENT_DOWNLOAD,
                tags = mapOf("status" to "started", "source" to "file_attachment")
            )
        viewModelScope.launch {
            chatManager.downloadFile(url).fold({ filePath ->
                MetricsService.sendEvent(
                    MetricKeys.ATTACHMENT_DOWNLOAD,
                    tags = mapOf("status" to "completed", "source" to "file_attachment")
                )
                // The messages are copied with toList, so the emitted state keeps its own snapshot
                // alongside the OpenFile action.
                chatMutableStateFlow.value = ConversationUiState.MessagesState(
                    messages = listMessages.toList(),
                    action = Action.OpenFile(filePath)
                )
            }, { exception ->
                // TODO: Handle error when file download fails
                MetricsService.sendEvent(
                    MetricKeys.ATTACHMENT_DOWNLOAD,
                    tags = mapOf("status" to "failed", "source" to "file_attachment")
                )
            })
        }
    }

}
