package no.ixvora.chatsdk.chat.presentation.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pusher.client.connection.ConnectionState
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.LoggerEnum
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.domain.cache.SettingsEventsFlow

class ChatViewModel : ViewModel() {
    private val listMessages = mutableListOf<MessageChat>()

    /**
     * With replay 0, anything emitted while nothing collects is lost. The 64-slot buffer with
     * DROP_OLDEST means emit never suspends; under a burst, the oldest pending events are
     * discarded.
     */
    private val pushEventSharedFlow = MutableSharedFlow<PusherEvent>(
        replay = 0, // no replay
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    
    // Maps a server ID to the temp ID of the local message it was matched with
    private val messageIdMappings = mutableMapOf<String, String>()
    
    private val settingsCache: SettingsEventsFlow = SettingsEventsFlow.getInstance()
    private val tag = LoggerEnum.ChatViewModelTag
    
    // Collects settings change events from the settings cache
    private fun subscribeSettingsChanges() {
        viewModelScope.launch {
            settingsCache.events().collect(settingsChangesCollector(this@ChatViewModel))
        }
    }
    
    /**
     * Resets the state, unsubscribes and disconnects from Pusher, with a listener
     * bound to the DISCONNECTED connection state.
     */
    fun reInitial() {
        viewModelScope.launch {
            reset()
            unSubscribe()
            // The listener is bound before disconnect() so it is registered when the DISCONNECTED
            // state arrives.
            chatManager.pusher.connection.bind(ConnectionState.DISCONNECTED, connectionEventListener(this@ChatViewModel))
            disconnect()
        }
    }


    fun cancelChat() {
        viewModelScope.launch {
            reset()
            unSubscribe()
            // Waits 100 ms after unSubscribe before disconnecting. Unlike reInitial, no
            // DISCONNECTED listener is bound here.
            delay(100L)
            disconnect()
        }
    }

    fun connectToPusher() {
        viewModelScope.launch {
            chatManager.connectToPusher()
        }
    }

    private fun connectAndSubscribe() = viewModelScope.launch {
        Logger.log(tag, "connectAndSubscribe")
        // This event reaches pushEventCollector only if listener() is already collecting;
        // otherwise it is dropped.
        pushEventSharedFlow.emit(PusherEvent.ConnectAndSubscribe)
    }
    private fun listener() {
        viewModelScope.launch {
            pushEventSharedFlow.collect(pushEventCollector(this@ChatViewModel))
        }
    }

    /**
     * Check if a message is a duplicate using multiple detection strategies:
     * 1. Exact ID match
     * 2. Server ID to temp ID mapping
     * 3. Content match against my messages with temp IDs
     * 4. Image ID match against my messages with images
     */
    private fun isDuplicateMessage(messageChat: MessageChat): Boolean {
        // Check by exact ID match (both temp and server IDs)
        val duplicateById = listMessages.any { it.id == messageChat.id }
        if (duplicateById) 
        {
            Logger.log(LogLevelEnum.DEBUG, tag, "✓ Duplicate detected by ID match: ${messageChat.id}")
            return true
        }
        
        // Check if this server ID is already mapped from a temp ID
        val existingTempId = messageChat.id?.let { messageIdMappings[it] }
        // A mapped temp ID whose entry is no longer in the list falls through to the content and
        // image checks.
        if (existingTempId != null) {
            val tempExists = listMessages.indexOfFirst { it.id == existingTempId }
            if (tempExists >= 0) {
                Logger.log(LogLevelEnum.DEBUG, tag, "✓ Duplicate detected by ID mapping: ${messageChat.id} mapped to $existingTempId")
                // Update the temp message with server ID
                listMessages[tempExists] = listMessages[tempExists].copy(
                    created = messageChat.created,
                    id = messageChat.id
                )
                updateUIState()
                return true
            }
        }
        
        // Check my messages that carry a server ID against the local temp messages
        val isFromMe = messageChat.isMine 
        // IDs longer than 20 characters count as server IDs. Shorter or null IDs skip the content
        // and image checks.
        val hasServerId = messageChat.id != null && messageChat.id.length > 20
        
        if (isFromMe && hasServerId) {
            val messageContent = messageChat.message
            
            // Check for duplicate text (normal message)
            if (!messageContent.isNullOrEmpty()) {
                // Walks newest to oldest, so the most recent matching temp message is the one
                // updated.
                for (i in listMessages.indices.reversed()) {
                    val msg = listMessages[i]
                    
                    // Only check messages from me with temp IDs (containing dashes)
                    if (msg.isMine && msg.id?.contains("-") == true && msg.id.length < 40) {
                        // Check if content matches AND message has same image/message structure
                        if (msg.message == messageContent && 
                            msg.imageCarousel.isNullOrEmpty() == messageChat.imageCarousel.isNullOrEmpty() &&
                            isDuplicateCandidate(messageChat, msg)) {
                            
                            // This looks like a duplicate - update the temp message with server ID
                            Logger.log(LogLevelEnum.DEBUG, tag, "✓ Duplicate detected by content+timestamp: ${messageChat.id} matches temp ${msg.id}")
                            // Keeps the local entry but takes the server id and created. Later
                            // arrivals of the same server ID are then caught by the exact ID
                            // check.
                            listMessages[i] = listMessages[i].copy(
                                created = messageChat.created,
                                id = messageChat.id
                            )
                            // Save mapping for future reference
                            if (msg.id != null) {
                                // The `!!` cannot throw because hasServerId already checked that
                                // the id is non-null.
                                messageIdMappings[messageChat.id!!] = msg.id
                            }
                            updateUIState()
                            return true
                        }
                    }
                }
            }
            
            // Check for image attachments by matching carousel image IDs
            // For image-only messages, the image ID should be the same in temp message and server response
            val messageImages = messageChat.imageCarousel
            // Image matching does not compare text. One shared image ID plus isDuplicateCandidate
            // is enough to merge.
            if (!messageImages.isNullOrEmpty()) {
                // Extract image IDs from attachment messages
                val messageImageIds = messageImages.mapNotNull { it.id }.toSet()
                
                // Carousel items without IDs cannot be matched, so such messages are never merged
                // by image.
                if (messageImageIds.isNotEmpty()) {
                    for (i in listMessages.indices.reversed()) {
                        val msg = listMessages[i]
                        
                        // Only check messages from me that have images
                        if (msg.isMine && msg.imageCarousel.isNullOrEmpty().not()) {
                            // Extract image IDs from temp message
                            val tempImageIds = msg.imageCarousel?.mapNotNull { it.id }?.toSet() ?: emptySet()
                            
                            // Check if any image ID matches
                            val hasMatchingImage = messageImageIds.any { it in tempImageIds }
                            
                            if (hasMatchingImage && isDuplicateCandidate(messageChat, msg)) {
                                // Same attachment - update the temp message with server ID
                                Logger.log(LogLevelEnum.DEBUG, tag, "✓ Duplicate attachment detected by image IDs: ${messageChat.id} matches temp ${msg.id}")
                                listMessages[i] = listMessages[i].copy(
                                    created = messageChat.created,
                                    id = messageChat.id
                                )
                                // Save mapping for future reference
                                if (msg.id != null) {
                                    // Same mapping as for text matches, so a repeat of this server
                                    // ID is resolved through the ID mapping check.
                                    messageIdMappings[messageChat.id!!] = msg.id
                                }
                                updateUIState()
                                return true
                            }
                        }
                    }
                }
            }
        }
        
        // No strategy matched, and listMessages and the mappings are left unchanged.
        return false
    }
}
