/*
 * Holds one chat message as a single value, combining fields that describe the exchange (session,
 * bot, chat, exchange ids, email headers, suggestions, buttons, forms, references) with
 * client-side flags such as isMine, typing, isSending and temporaryUUID that only shape how the
 * message is shown or tracked locally. Every constructor parameter has a default, so callers build
 * instances with named arguments and set only what a given message carries. Most scalar fields
 * default to null, but fromBot defaults to false and the client flags default to false, so an
 * unset value cannot be told apart from an explicit false there. Several list fields are nullable
 * yet default to an empty list, so code reading them must handle both null and empty. The only
 * behaviour is one derived property that checks for an embed.
 */
package no.ixvora.chatsdk.chat.domain

import no.ixvora.chatsdk.chat.domain.entites.ButtonChat
import no.ixvora.chatsdk.chat.sdk.data.entity.ChatMessageReferenceModel
import no.ixvora.chatsdk.chat.sdk.data.entity.FormSDK
import no.ixvora.chatsdk.chat.sdk.data.entity.ImageItem
import no.ixvora.chatsdk.chat.sdk.data.entity.OEmbedData
import no.ixvora.chatsdk.chat.sdk.data.entity.SuggestionSDK
import no.ixvora.chatsdk.chat.sdk.data.store.entity.SystemDialogueCategoryType
import no.ixvora.chatsdk.chat.sdk.data.store.entity.SystemDialogueMessageType

/**
 * Only constructor properties take part in equals, hashCode, toString and copy. Because
 * oEmbedResponse and created are var, changing them after an instance is stored in a
 * hash-based set or map changes its hash and can make it unfindable.
 */
data class MessageChat(
    val systemDialogMessageType: SystemDialogueMessageType? = null,
    val sessionId: String? = null,
    val botId: Int? = null,
    val chatId: String? = null,
    val chatSource:String? = null,
    val chatLanguageCode: String? = null,
    val fromBot: Boolean? = false,
    val sender: String? = null,

    val replyToId: String? = null,
    val lastUserMessageId: String? = null,
    val skillSubscriptionId: String? = null,
    val isFollowup: Boolean? = null,
    val message: String? = null,
    val messageFormat: MessageFormatType? = null,
    val attachments: List<String> = listOf(),
    val attachmentIds: List<String>? = listOf(),
    val messageWithKindlyEntities: String? = null,
    var oEmbedResponse: OEmbedData? = null,
    val labelsTriggered: List<String> = listOf(),
    val imageCarousel: List<ImageItem>? = null,
    val imageCarouselSize: Int? = null,
    val urlTrigger: String? = null,
    val videoSource: String? = null,
    val thonImageAboveText: Boolean? = null,
    val exchangeType: String? = null,
    val exchangeId: String? = null,
    val title: String? = null,
    val parentExchangeId: String? = null,
    val chatbubbleHideInputField: Boolean? = null,
    val webhookUrl: String? = null,
    val score : Double? = null,
    val handler : String? = null,
    val triggeredChatStart: Boolean? = null,
    val replyType: String? = null,
    val fromWebhook: Boolean? = null,
    val agentJoined: Boolean? = null,
    val suggestions: List<SuggestionSDK> = listOf(),
    val emailReferences: List<String>? = listOf(),
    val emailFrom: List<String>? = listOf(),
    val emailTo: List<String>? = listOf(),
    val emailCc: List<String>? = listOf(),
    var created: String? = null,
    val v: Int? = null,
    val id: String? = null,

    val isMine: Boolean = false,
    val typing: Boolean = false,
    val isFile: Boolean = false,
    val hideFeedbackIcon: Boolean = false,
    val isMediaMessage: Boolean = false,
    val isSending: Boolean = false,
    val context: Map<String, String>? = null,
    val temporaryUUID: String? = null,

    val buttons: List<ButtonChat> = ArrayList(),

    val duringBusinessHours: Boolean? = null,
    val handoverRequestWhenTriggered: Boolean? = null,
    val name: String? = null,
    val avatar: String? = null,
    val systemDialogueCategory: SystemDialogueCategoryType? = null,
    val form: FormSDK? = null,
    val messageReferences: List<ChatMessageReferenceModel>? = listOf(),
    val eventMessage: String? = null
) {
    // Computed on every read from the current oEmbedResponse rather than stored, so it follows
    // later reassignment of that var; for example, copy(oEmbedResponse = null) yields an instance
    // where it reads false.
    val hasOEmbedResponse: Boolean
        get() = oEmbedResponse != null

}
