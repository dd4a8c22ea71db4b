package no.ixvora.chatsdk.chat.presentation.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.domain.MessageChat
import no.ixvora.chatsdk.chat.domain.cache.CacheSettings
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.domain.ChatManager

/**
 * Holds this chat's messages in listMessages in the order they were added. addMessageToList never
 * stores a second message with an id already in the list.
 */
class ChatViewModel(
    private var cacheSettings: CacheSettings,
    private val session: Session,
    internal val chatManager: ChatManager,
) : ViewModel() {
    private val listMessages: MutableList<MessageChat> = mutableListOf()

    /**
     * Builds a compliance system message on the device and adds it to the list. isAcceptance picks
     * the acceptance text; otherwise the description text is used.
     */
    internal fun addComplianceSystemMessage(isAcceptance: Boolean) {
        Logger.log(LogLevelEnum.DEBUG, "ChatViewModel", "🎯 addComplianceSystemMessage called with isAcceptance=$isAcceptance")

        // Get current language from cache settings
        val currentLanguage = cacheSettings.languageCode ?: "en"
        Logger.log(LogLevelEnum.DEBUG, "ChatViewModel", "🌍 Using language code: $currentLanguage")

        // Get compliance settings
        val complianceSettings = LifecycleVars.settingsResponse?.settings?.complianceSettings

        // Get text from settings for current language, falling back to English
        val complianceTextSettings = complianceSettings?.languageSettings?.get(currentLanguage)
            ?: complianceSettings?.languageSettings?.get("en")

        Logger.log(LogLevelEnum.DEBUG, "ChatViewModel", "⚙️ Compliance settings loaded: ${if (complianceTextSettings != null) "YES" else "NO"}")

        // Prepare message text based on type
        val eventMessage = if (isAcceptance) {
            // Acceptance message: acceptanceText + "\n" + revokePermissionText
            val acceptance = complianceTextSettings?.acceptanceText ?: "Legal requirements accepted"
            val revoke = complianceTextSettings?.revokePermissionText ?: "Revoke permission"
            // The two texts go on separate lines. With no settings this gives "Legal requirements
            // accepted\nRevoke permission".
            val message = "$acceptance\n$revoke"
            Logger.log(LogLevelEnum.DEBUG, "ChatViewModel", "📝 Creating ACCEPTANCE message: '$acceptance' + newline + '$revoke'")
            message
        } else {
            // Optional message: descriptionTextHtml
            val description = complianceTextSettings?.descriptionTextHtml ?: "We take your privacy seriously, read more about our terms and conditions."
            Logger.log(LogLevelEnum.DEBUG, "ChatViewModel", "📝 Creating OPTIONAL message: '$description'")
            description
        }

        // Set flag to true in LifecycleVars
        Logger.log(LogLevelEnum.DEBUG, "ChatViewModel", "🔒 Setting hasShownComplianceBanner = true")
        // The flag is set before the message is built and added, so it is already true by the time
        // the list changes.
        LifecycleVars.hasShownComplianceBanner = true

        // Create MessageChat system message
        val messageId = java.util.UUID.randomUUID().toString()
        Logger.log(LogLevelEnum.DEBUG, "ChatViewModel", "🆔 Generated message ID: $messageId")

        val systemMessage = MessageChat(
            messageType = no.ixvora.chatsdk.chat.sdk.data.store.entity.SystemDialogueMessageType.COMPLIANCE,
            chatId = session.chatId,
            userId = session.chatId,
            languageCode = currentLanguage,
            humanMessage = true,
            sender = "system",
            requestType = "system_dialogue",
            timestamp = no.ixvora.chatsdk.chat.common.time.MessageTimeHelper.getISO8601StringForCurrentDate(),
            id = messageId,
            isInternal = false,
            eventMessage = eventMessage
        )

        Logger.log(LogLevelEnum.DEBUG, "ChatViewModel", "📨 Created system message - eventMessage='$eventMessage', type=COMPLIANCE")

        // Add to message list
        Logger.log(LogLevelEnum.DEBUG, "ChatViewModel", "➕ About to call addMessageToList")
        addMessageToList(systemMessage)
        Logger.log(LogLevelEnum.DEBUG, "ChatViewModel", "✅ Message added to listMessages")

        // Trigger UI update
        Logger.log(LogLevelEnum.DEBUG, "ChatViewModel", "🔄 About to call updateUIState() to trigger UI recomposition")
        updateUIState()
        Logger.log(LogLevelEnum.DEBUG, "ChatViewModel", "✅ UI state updated, listMessages size: ${listMessages.size}")

        Logger.log(LogLevelEnum.DEBUG, "ChatViewModel", "✅ addComplianceSystemMessage completed")
    }


    internal fun unSubscribe() {
        Logger.log(LogLevelEnum.DEBUG, "CHAT_VIEW_UNSUB", "🚫 unSubscribe() called - unsubscribing from channel")
        Logger.log(LogLevelEnum.DEBUG, "CHAT_VIEW_UNSUB", "🔍 Current thread: ${Thread.currentThread().name}")
        Logger.log(LogLevelEnum.DEBUG, "CHAT_VIEW_UNSUB", "🔍 Stack trace of unSubscribe() call:")
        // Only the innermost eight stack frames are logged, to show where the call came from.
        Thread.currentThread().stackTrace.take(8).forEachIndexed { index, element ->
            Logger.log(LogLevelEnum.DEBUG, "CHAT_VIEW_UNSUB", "🔍   [$index] $element")
        }
        
        // This runs in viewModelScope, so unSubscribe returns before chatManager.unSubscribe
        // finishes. The work is cancelled if the ViewModel is cleared first.
        viewModelScope.launch {
            Logger.log(LogLevelEnum.DEBUG, "CHAT_VIEW_UNSUB", "📤 About to call chatManager.unSubscribe")
            chatManager.unSubscribe("private-chatbubble-")
            Logger.log(LogLevelEnum.DEBUG, "CHAT_VIEW_UNSUB", "✅ chatManager.unSubscribe completed")
        }
    }

    internal fun disconnect() {
        // This also runs in viewModelScope, so it returns at once and is cancelled when the
        // ViewModel is cleared.
        viewModelScope.launch {
            chatManager.disconnect()
        }
    }

    internal fun addMessageToList(message: MessageChat) {
        Logger.log(LogLevelEnum.VERBOSE, tag, "addMessageToList adding message with ID: ${message.id}")
        Logger.log(LogLevelEnum.VERBOSE, tag, "addMessageToList message imageCarousel size: ${message.imageCarousel?.size ?: 0}")
        Logger.log(LogLevelEnum.VERBOSE, tag, "addMessageToList current listMessages size: ${listMessages.size}")

        // Check for duplicate by ID to prevent duplicates
        val existingMessagesWithSameId = listMessages.count { it.id == message.id }
        if (existingMessagesWithSameId > 0) {
            Logger.log(LogLevelEnum.VERBOSE, tag, "addMessageToList message ID ${message.id} already exists $existingMessagesWithSameId times, skipping add")
            Logger.log(LogLevelEnum.WARNING, tag, "Prevented duplicate message add: ${message.id}")
            return
        }

        // Look for an existing message with the same ID
        val existingIndex = listMessages.indexOfFirst { it.id == message.id }

        if (existingIndex >= 0) {
            // If the message exists and has the same typing status, don't update
            if (listMessages[existingIndex].typing != message.typing) {
                Logger.log(LogLevelEnum.VERBOSE, tag, "addMessageToList updating existing message at index $existingIndex")
                listMessages[existingIndex] = message
            } else {
                Logger.log(LogLevelEnum.VERBOSE, tag, "addMessageToList message already exists and no change needed")
            }
        } else {
            Logger.log(LogLevelEnum.VERBOSE, tag, "addMessageToList adding new message to end of list")
            listMessages.add(message)
        }

        Logger.log(LogLevelEnum.VERBOSE, tag, "addMessageToList final listMessages size: ${listMessages.size}")
        listMessages.forEachIndexed { index, msg ->
            Logger.log(LogLevelEnum.VERBOSE, tag, "addMessageToList message[$index] ID: ${msg.id}, imageCarousel size: ${msg.imageCarousel?.size ?: 0}")
        }

    }
}
