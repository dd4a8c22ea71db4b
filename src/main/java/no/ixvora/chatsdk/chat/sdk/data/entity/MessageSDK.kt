package no.ixvora.chatsdk.chat.sdk.data.entity

import com.google.gson.annotations.SerializedName
import no.ixvora.chatsdk.chat.domain.MessageFormatType
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.store.entity.ButtonSDK
import no.ixvora.chatsdk.chat.sdk.data.store.entity.SystemDialogueCategoryType
import no.ixvora.chatsdk.chat.sdk.data.store.entity.SystemDialogueMessageType

/**
 * A chat message as handled by the chat SDK.
 */
data class MessageSDK(
        val systemDialogMessageType: SystemDialogueMessageType?,
        val sessionId: String? = null,
        val botId: Int?,
        val chatId: String?,
        val chatSource: String?,
        val chatLanguageCode: String?,
        val fromBot: Boolean?,
        val sender: String?,
        val replyToId: String?,
        val lastUserMessageId: String?,
        val skillSubscriptionId: String?,
        val isFollowup: Boolean?,
        @SerializedName("message")
        val message: String?,
        val messageFormat: MessageFormatType?,
        val attachments: List<String> = emptyList(),
        val attachmentIds: List<String>? = emptyList(),
        val messageWithKindlyEntities: String?,
        val labelsTriggered: List<String> = emptyList(),
        val imageCarousel: List<ImageItem>? = emptyList(),
        val imageCarouselSize: Int?,
        val urlTrigger: String?,
        val videoSource: String?,
        val thonImageAboveText: Boolean?,
        val buttons: List<ButtonSDK> = emptyList(),
        val exchangeType: String?,
        val exchangeId: String?,
        val title: String?,
        val parentExchangeId: String?,
        val chatbubbleHideInputField: Boolean?,
        val webhookUrl: String?,
        val score: Double?,
        val handler: String?,
        val triggeredChatStart: Boolean?,
        val replyType: String?,
        val fromWebhook: Boolean?,
        val agentJoined: Boolean?,
        val suggestions: List<SuggestionSDK> = emptyList(),
        val emailReferences: List<String>? = emptyList(),
        val emailFrom: List<String>? = emptyList(),
        val emailTo: List<String>? = emptyList(),
        val emailCc: List<String>? = emptyList(),
        val created: String?,
        val v: Int?,
        val id: String?,
        val isMine: Boolean = true,
        // Defaults to the current Kindly context
        @SerializedName("new_context")
        val newContext: Map<String, String>? = LifecycleVars.kindlyContext,
        val duringBusinessHours: Boolean?,
        val handoverRequestWhenTriggered: Boolean?,
        val name: String?,
        val avatar: String?,

        val systemDialogueCategory: SystemDialogueCategoryType?,
        val form: FormSDK?,
        val messageReferences: List<ChatMessageReferenceModel>? = emptyList(),
        val eventMessage: String?
)
