/*
 * Reconciles the reply to a message POST with the local message list, which the /latest path may
 * already have updated. It records a server-to-temporary ID mapping for 30 seconds. If the server
 * message is already present, it drops any leftover temporary entry; otherwise it swaps the
 * temporary entry in place for a copy of the sent message that carries the server ID and creation
 * time. Afterwards it clears the sending flag, tracks a sent-message metric and asks the view
 * model to emit its added event and refresh the UI state.
 */
package no.ixvora.chatsdk.chat.presentation.chat

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.sdk.data.entity.MessageResponse

/**
 * Handler for POST /message response.
 */
internal class PostMessageResponseHandler(
    private val model: ChatViewModel,
    private val temporaryId: String,
    private val chatMessageCopy: MessageChat
) : Function1<MessageResponse, Unit> {
    override fun invoke(response: MessageResponse) {
        Logger.log(LogLevelEnum.DEBUG, model.tag, "📬 POST /message response received: serverId=${response.id}, created=${response.created}")
        Logger.log(LogLevelEnum.DEBUG, model.tag, "📬 Looking for tempId=$temporaryId or serverId=${response.id} in current messages")
        Logger.log(LogLevelEnum.DEBUG, model.tag, "📬 Current message count: ${model.listMessages.size}")

        // Store the mapping of server ID (for later detection), removed again after 30 seconds
        model.messageIdMappings[response.id] = temporaryId
        model.viewModelScope.launch {
            delay(30000)
            model.messageIdMappings.remove(response.id)
            Logger.log(model.tag, "Cleaned up ID mapping: ${response.id}")
        }

        // Check if /latest already added the server message
        val existingServerMessageIndex = model.listMessages.indexOfFirst { it.id == response.id }
        if (existingServerMessageIndex >= 0) {
            // Already exists - just remove the temporary one if it still exists
            Logger.log(LogLevelEnum.DEBUG, model.tag, "📬 ✅ Server message already exists at index $existingServerMessageIndex (ID: ${response.id})")
            Logger.log(LogLevelEnum.DEBUG, model.tag, "📬 This means /latest returned BEFORE POST response (race condition handled by processReceivedMessage)")
            val temporaryMessageIndex = model.listMessages.indexOfFirst { it.id == temporaryId }
            // The inequality check keeps the server message itself from being removed when both
            // IDs find the same entry.
            if (temporaryMessageIndex >= 0 && temporaryMessageIndex != existingServerMessageIndex) {
                Logger.log(LogLevelEnum.DEBUG, model.tag, "📬 Found leftover temporary message at index $temporaryMessageIndex, removing it")
                model.listMessages.removeAt(temporaryMessageIndex)
                Logger.log(model.tag, "Removed temporary message (ID: $temporaryId)")
            } else {
                Logger.log(LogLevelEnum.DEBUG, model.tag, "📬 No leftover temporary message found (already replaced by /latest handler)")
            }
        } else {
            Logger.log(LogLevelEnum.DEBUG, model.tag, "📬 Normal flow: replacing temporary with server message")
            val messageIndex = model.listMessages.indexOfFirst { it.id == temporaryId }
            if (messageIndex >= 0) {
                // Removing and then inserting at the same index keeps the message in its place; a
                // temporary entry at index 3 becomes the server copy at index 3.
                model.listMessages.removeAt(messageIndex)
                val realMessage = chatMessageCopy.copy(id = response.id, created = response.created)
                model.listMessages.add(messageIndex, realMessage)
                Logger.log(model.tag, "Replaced temporary message (ID: $temporaryId) with real message (ID: ${response.id})")
            } else {
                Logger.log(LogLevelEnum.WARNING, model.tag, "Could not find temporary message to replace: $temporaryId (this might be OK if /latest already updated it)")
            }
        }

        Logger.log(model.tag, "postMessage ${model.listMessages}")
        // The flag is cleared on every path through this handler, including when no temporary
        // entry was found.
        model.isSentMessage.set(false)
        Logger.log(model.tag, "postMessage $response")
        MetricsService.trackChatMessage("sent", "text", "user")
        model.emitMessageAddedEvent()
        model.updateUIState()
    }
}
