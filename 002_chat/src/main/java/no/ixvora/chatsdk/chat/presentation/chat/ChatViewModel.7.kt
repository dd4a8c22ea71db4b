package no.ixvora.chatsdk.chat.presentation.chat

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.common.time.MessageTimeHelper
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.models.KindlyEventAttachment
import no.ixvora.chatsdk.chat.models.KindlyEventButton
import no.ixvora.chatsdk.chat.models.KindlyEventImage
import no.ixvora.chatsdk.chat.models.KindlyEventManager
import no.ixvora.chatsdk.chat.models.KindlyEventMessage
import no.ixvora.chatsdk.chat.models.KindlyEventMessageSender
import no.ixvora.chatsdk.chat.sdk.data.core.KindlySDKError
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.domain.KindlyConnectionState
import no.ixvora.chatsdk.obfuscated.ExceptionLogger

@StabilityInferred(parameters = 0)
internal class ChatViewModel : ViewModel() {
    /**
     * Both postMessage and coroutines in viewModelScope modify this list. Temporary entries are
     * keyed by their temp UUID until they are replaced by server ids.
     */
    internal val listMessages = mutableListOf<MessageChat>()

    private val _typingIndicatorVisible = MutableStateFlow(false)

    private val session: Session

    private val tag: LoggerEnum

    private val isSentMessage = AtomicBoolean(false)

    // Maps server-assigned ID → client-generated temp UUID for dedup.
    // /latest may return server messages before POST response arrives.
    private val messageIdMappings = mutableMapOf<String, String>()

    // Message Sent
    fun postMessage(
        message: String,
        newContext: Map<String, String>?
    ): Deferred<MessageChat> {
        // The caller gets this deferred immediately. It completes on an early rejection or inside
        // one of the POST result branches.
        val deferred = CompletableDeferred<MessageChat>()

        // Validate input
        val trimmedMessage = message.trim()
        // Blank or whitespace-only input fails immediately. Nothing is added to the list and no
        // request is sent.
        if (trimmedMessage.isEmpty()) {
            deferred.completeExceptionally(KindlySDKError.InvalidData)
            return deferred
        }

        // Pre-check: verify chat is connected before doing anything
        if (session.connectionState.value
            != KindlyConnectionState.CONNECTED
        ) {
            Logger.log(
                LogLevelEnum.ERROR,
                tag,
                "⚠️ postMessage called but chat is not connected (state=${session.connectionState.value})"
            )
            // This check runs before any list change or breadcrumb, so a disconnected chat leaves
            // no temporary message behind.
            deferred.completeExceptionally(KindlySDKError.ChatNotConnected)
            return deferred
        }

        // Only the message length is recorded, never its text.
        SentryHelper.addBreadcrumb(
            category = "action",
            message = "postMessage called",
            null,
            data = mapOf("message_length" to trimmedMessage.length.toString())
        )

        // Generate temporary UUID for deduplication between /latest and POST /message responses
        val tempUUID = UUID.randomUUID().toString()

        // Create message
        val me = MessageChat(
            message = trimmedMessage,
            isMine = true,
            context = newContext,
            temporaryUUID = tempUUID
        )

        // The flag stays set until the POST resolves. Every outcome clears it: both success
        // branches, the exception branch before retrying, and the server-error branch.
        isSentMessage.set(true)

        // Display copy with the temporary id and the current timestamp
        val displayMessage = me.copy(
            timestamp = MessageTimeHelper.getISO8601StringForCurrentDate(),
            id = tempUUID
        )

        // Add message to list
        addMessageToList(displayMessage)

        // ── Fire SDK event for user's sent message ──────────────────────────
        try {
            // The event uses the temporary UUID as id, because the server id is not known yet.
            // Listeners will not see the later server id in this event.
            val userSdkMessage = KindlyEventMessage(
                id = displayMessage.id ?: "",
                chatId = displayMessage.chatId,
                message = displayMessage.message,
                sender = KindlyEventMessageSender.USER,
                null,
                isMine = true,
                null,
                videoSource = displayMessage.videoSource,
                null,
                buttons = emptyList(),
                imageCarousel = emptyList(),
                attachments = emptyList(),
            )
            // This snapshot already contains the display message added above, so listeners see the
            // new message inside allMessages too.
            val allSdkMessages = listMessages.map { msg ->
                KindlyEventMessage(
                    id = msg.id ?: "",
                    chatId = msg.chatId,
                    message = msg.message,
                    sender = if (msg.isMine) KindlyEventMessageSender.USER else KindlyEventMessageSender.BOT,
                    null,
                    isMine = msg.isMine,
                    null,
                    videoSource = msg.videoSource,
                    null,
                    buttons = msg.buttons.map { btn ->
                        KindlyEventButton(
                            id = btn.id ?: "",
                            buttonType = btn.buttonType ?: "",
                            label = btn.label ?: "",
                            value = btn.value ?: "",
                            index = btn.index ?: 0,
                            clicked = btn.clicked,
                            context = btn.context,
                        )
                    },
                    imageCarousel = msg.imageCarousel?.map { img ->
                        KindlyEventImage(
                            imageUrl = img.imageUrl ?: "",
                            altText = img.altText,
                            id = img.id,
                        )
                    } ?: emptyList(),
                    attachments = msg.attachments.map { att ->
                        KindlyEventAttachment(
                            url = att,
                            type = "",
                            name = "",
                            contentType = "",
                            chatId = "",
                            messageId = "",
                        )
                    },
                )
            }
            Logger.log(LogLevelEnum.VERBOSE, tag, "about to emit user message event: messageId=${displayMessage.id}")
            KindlyEventManager.emitMessage(message = userSdkMessage, allMessages = allSdkMessages)
            Logger.log(LogLevelEnum.VERBOSE, tag, "user message event emitted successfully")
        } catch (e: Exception) {
            // A listener failure is only logged. The send still proceeds, because posting does not
            // depend on event delivery.
            ExceptionLogger.log(
                e,
                StringBuilder("error in user message event emission: "),
                Logger,
                LogLevelEnum.ERROR,
                tag
            )
        }
        // ────────────────────────────────────────────────────────────────────

        // Emit MESSAGE_ADDED event
        emitMessageAddedEvent()

        updateUIState()

        Logger.log(tag, "postMessage isSentMessage = ${!isSentMessage.get()} isTyping = ${_typingIndicatorVisible.value}")

        // Send the message to the server
        viewModelScope.launch {
            // The original `me` is posted, not the display copy. It carries the temp UUID in
            // temporaryUUID, not in id, so the server assigns the id that later replaces the
            // temporary one.
            chatManager.postMessage(me).fold(
                ifLeft = { value ->
                    Logger.log(LogLevelEnum.DEBUG, tag, "📬 POST /message response received: serverId=${value.id}, created=${value.created}")
                    Logger.log(LogLevelEnum.DEBUG, tag, "📬 Looking for tempId=$tempUUID or serverId=${value.id} in current messages")
                    Logger.log(LogLevelEnum.DEBUG, tag, "📬 Current message count: ${listMessages.size}")

                    // Store server-ID → tempUUID mapping for dedup
                    messageIdMappings[value.id] = tempUUID

                    // Delegate event processing to a coroutine
                    viewModelScope.launch {
                        // Server-response handling runs in its own coroutine. The dedup below
                        // therefore does not wait for it.
                        handleServerResponse(value)
                    }

                    // Smarter deduplication: Check if server response already received
                    val serverMessageIndex = listMessages.indexOfFirst { it.id == value.id }

                    if (serverMessageIndex >= 0) {
                        // Server message already in list, drop any leftover temporary message
                        Logger.log(LogLevelEnum.DEBUG, tag, "📬 ✅ Server message already exists at index $serverMessageIndex (ID: ${value.id})")
                        Logger.log(LogLevelEnum.DEBUG, tag, "📬 This means /latest returned BEFORE POST response (race condition handled by processReceivedMessage)")

                        // Find any temporary message and remove it
                        val temporaryIndex = listMessages.indexOfFirst { it.id == tempUUID }
                        // The index check keeps the server copy in place if the temp UUID and
                        // server id ever match, so only a distinct leftover temporary entry is
                        // removed.
                        if (temporaryIndex >= 0 && temporaryIndex != serverMessageIndex) {
                            Logger.log(LogLevelEnum.DEBUG, tag, "📬 Found leftover temporary message at index $temporaryIndex, removing it")

                            // Remove the temporary message
                            listMessages.removeAt(temporaryIndex)
                            Logger.log(tag, "Removed temporary message (ID: $tempUUID)")
                        } else {
                            Logger.log(LogLevelEnum.DEBUG, tag, "📬 No leftover temporary message found (already replaced by /latest handler)")
                        }

                        // The server message was found just above, so this lookup normally
                        // succeeds. The fallback rebuilds it from the display copy with the server
                        // id and creation time.
                        val fullMessage = listMessages.find { it.id == value.id }
                            ?: displayMessage.copy(id = value.id, timestamp = value.created)
                        // Server message already handled (replaced/skipped) — mark complete
                        Logger.log(tag, "postMessage ${listMessages}")
                        isSentMessage.set(false)
                        Logger.log(tag, "postMessage $value")
                        MetricsService.trackChatMessage("sent", "text", "user")
                        emitMessageAddedEvent()
                        updateUIState()
                        deferred.complete(fullMessage)
                    } else {
                        // Normal flow: Replace temporary message with server message
                        Logger.log(LogLevelEnum.DEBUG, tag, "📬 Normal flow: replacing temporary with server message")
                        val temporaryIndex = listMessages.indexOfFirst { it.id == tempUUID }

                        val fullMessage = displayMessage.copy(
                            // Update the message with values from the server response
                            id = value.id,
                            timestamp = value.created
                        )

                        // If /latest already swapped the entry out, the list is left untouched,
                        // but the deferred still completes with the server-backed message.
                        if (temporaryIndex >= 0) {
                            // Replace the temporary message with the real one
                            listMessages.removeAt(temporaryIndex)
                            // Removing and reinserting at the same index keeps the message's
                            // position among messages that arrived meanwhile.
                            listMessages.add(temporaryIndex, fullMessage)
                            Logger.log(tag, "Replaced temporary message (ID: $tempUUID) with real message (ID: ${value.id})")
                        } else {
                            // Temporary message not found (edge case)
                            Logger.log(LogLevelEnum.WARNING, tag, "Could not find temporary message to replace: $tempUUID (this might be OK if /latest already updated it)")
                        }

                        Logger.log(tag, "postMessage $listMessages")

                        isSentMessage.set(false)
                        Logger.log(tag, "postMessage $value")
                        MetricsService.trackChatMessage("sent", "text", "user")

                        // Emit MESSAGE_ADDED event
                        emitMessageAddedEvent()
                        updateUIState()

                        deferred.complete(fullMessage)
                    }
                },
                ifException = { error ->
                    ExceptionLogger.log(
                        error,
                        StringBuilder("Failed to send message: "),
                        Logger,
                        LogLevelEnum.ERROR,
                        tag
                    )
                    isSentMessage.set(false)
                    // Long retry window after background resume
                    val maxRetries = if (LifecycleVars.wasBackgroundedRecently()) 30 else 2

                    viewModelScope.launch {
                        // The deferred is passed on, so scheduleRetry decides the caller's outcome
                        // on this path. The app gets 30 attempts after a recent background resume,
                        // otherwise 2.
                        scheduleRetry(maxRetries, this@ChatViewModel, deferred, error, tempUUID, trimmedMessage)
                    }
                },
                ifServerError = { errorMessage ->
                    Logger.log(LogLevelEnum.ERROR, tag, "Server error while sending message: $errorMessage")
                    isSentMessage.set(false)
                    viewModelScope.launch {
                        // The deferred fails at once with ApiError code -1 and does not wait for
                        // the error display coroutine.
                        showServerError(this@ChatViewModel, errorMessage)
                    }
                    updateUIState()
                    deferred.completeExceptionally(KindlySDKError.ApiError(-1, errorMessage))
                }
            )
        }

        return deferred
    }

    companion object

}
