/*
 * Holds one chat message record as an immutable Kotlin data class, keeping session, bot, sender,
 * content, attachment, button, email, form and reference fields together in one value. It has no
 * logic of its own. Kotlin generates equals, hashCode, toString, copy and component functions over
 * every constructor property, so two instances are equal only when all of these fields match.
 */
package no.ixvora.chatsdk.chat.sdk.data.store.entity

import no.ixvora.chatsdk.chat.domain.MessageFormatType
import no.ixvora.chatsdk.chat.sdk.data.entity.ChatMessageReferenceModel
import no.ixvora.chatsdk.chat.sdk.data.entity.FormSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.ImageItem
import no.ixvora.chatsdk.chat.sdk.data.entity.SuggestionSDK

/**
 * Every scalar property has no default and must be passed, even if only as null, while the list
 * properties may be left out. Four lists (attachments, labelsTriggered, buttons, suggestions) are
 * non-nullable and default to empty, so readers can iterate them without null checks. The other
 * lists, such as attachmentIds or emailTo, also default to empty but accept an explicit null.
 */
data class MessageDataSDK(
    val systemDialogMessageType: SystemDialogueMessageType?,
    val sessionId: String?,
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
    val message: String?,
    val messageFormat: MessageFormatType?,
    val attachments: List<String> = listOf(),
    val attachmentIds: List<String>? = listOf(),
    val messageWithKindlyEntities: String?,
    val labelsTriggered: List<String> = emptyList(),
    val imageCarousel: List<ImageItem>? = emptyList(),
    val imageCarouselSize: Int?,
    val urlTrigger: String?,
    val videoSource: String?,
    val thonImageAboveText: Boolean?,
    val buttons: List<ButtonSDK> = ArrayList(),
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
    val duringBusinessHours: Boolean?,
    val handoverRequestWhenTriggered: Boolean?,
    val name: String?,
    val avatar: String?,
    val systemDialogueCategory: SystemDialogueCategoryType?,
    val form: FormSDK?,
    val messageReferences: List<ChatMessageReferenceModel>? = emptyList(),
    val eventMessage: String?,
)
