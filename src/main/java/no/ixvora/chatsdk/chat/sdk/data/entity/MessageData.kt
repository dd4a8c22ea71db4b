/*
 * Holds one chat message record as it travels to and from JSON through Gson. Each constructor
 * property carries a @SerializedName key, so the JSON side uses snake_case names while Kotlin code
 * reads camelCase properties. The JSON key, not the property name, decides the mapping: "__v"
 * fills v, and "system_dialogue_message_type" fills systemDialogMessageType. Nested values such as
 * buttons, suggestions, the image carousel, the form and message references are read into their
 * own types under the same reflective rules.
 */
package no.ixvora.chatsdk.chat.sdk.data.entity

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so a key that is absent or null in the payload gives null rather
 * than failing. Code reading any field must handle that case. The emptyList() defaults on the list
 * properties only take effect when Kotlin code calls this constructor and leaves those arguments
 * out. Because each list type is still nullable, callers should guard against null there as well.
 * As a data class, equals, hashCode and copy cover all properties, including the nested lists, so
 * two messages compare equal only when every field matches.
 */
data class MessageData(
        @SerializedName("session_id") val sessionId: String?,
        @SerializedName("bot_id") val botId: Int?,
        @SerializedName("chat_id") val chatId: String?,
        @SerializedName("chat_source") val chatSource: String?,
        @SerializedName("chat_language_code") val chatLanguageCode: String?,
        @SerializedName("from_bot") val fromBot: Boolean?,
        @SerializedName("sender") val sender: String?,
        @SerializedName("reply_to_id") val replyToId: String?,
        @SerializedName("last_user_message_id") val lastUserMessageId: String?,
        @SerializedName("skill_subscription_id") val skillSubscriptionId: String?,
        @SerializedName("is_followup") val isFollowup: Boolean?,
        @SerializedName("message") val message: String?,
        @SerializedName("message_format") val messageFormat: String?,
        @SerializedName("attachments") val attachments: List<String>? = emptyList(),
        @SerializedName("attachment_ids") val attachmentIds: List<String>? = emptyList(),
        @SerializedName("message_with_kindly_entities") val messageWithKindlyEntities: String?,
        @SerializedName("labels_triggered") val labelsTriggered: List<String>? = emptyList(),
        @SerializedName("image_carousel") val imageCarousel: List<ImageCarouselSDK>? = emptyList(),
        @SerializedName("image_carousel_size") val imageCarouselSize: Int?,
        @SerializedName("url_trigger") val urlTrigger: String?,
        @SerializedName("video_source") val videoSource: String?,
        @SerializedName("thon_image_above_text") val thonImageAboveText: Boolean?,
        @SerializedName("buttons") val buttons: List<ButtonDataSDK>? = emptyList(),
        @SerializedName("exchange_type") val exchangeType: String?,
        @SerializedName("exchange_id") val exchangeId: String?,
        @SerializedName("title") val title: String?,
        @SerializedName("parent_exchange_id") val parentExchangeId: String?,
        @SerializedName("chatbubble_hide_input_field") val chatbubbleHideInputField: Boolean?,
        @SerializedName("webhook_url") val webhookUrl: String?,
        @SerializedName("score") val score: Double?,
        @SerializedName("handler") val handler: String?,
        @SerializedName("triggered_chat_start") val triggeredChatStart: Boolean?,
        @SerializedName("reply_type") val replyType: String?,
        @SerializedName("from_webhook") val fromWebhook: Boolean?,
        @SerializedName("agent_joined") val agentJoined: Boolean?,
        @SerializedName("suggestions") val suggestions: List<SuggestionSDK>? = emptyList(),
        @SerializedName("email_references") val emailReferences: List<String>? = emptyList(),
        @SerializedName("email_from") val emailFrom: List<String>? = emptyList(),
        @SerializedName("email_to") val emailTo: List<String>? = emptyList(),
        @SerializedName("email_cc") val emailCc: List<String>? = emptyList(),
        @SerializedName("created") val created: String?,
        @SerializedName("__v") val v: Int?,
        @SerializedName("id") val id: String?,
        @SerializedName("system_dialogue_message_type") val systemDialogMessageType: String?,
        @SerializedName("during_business_hours") val duringBusinessHours: Boolean?,
        @SerializedName("handover_request_when_triggered") val handoverRequestWhenTriggered: Boolean?,
        @SerializedName("name") val name: String?,
        @SerializedName("avatar") val avatar: String?,
        @SerializedName("system_dialogue_category") val systemDialogueCategory: String?,
        @SerializedName("form") val form: FormSDK?,
        @SerializedName("message_references") val messageReferences: List<ChatMessageReferenceModel>? = emptyList(),
        @SerializedName("event_message") val eventMessage: String?)
