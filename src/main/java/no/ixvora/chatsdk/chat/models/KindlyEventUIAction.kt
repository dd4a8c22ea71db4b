/*
 * Describes one UI action sent for a chat: its type, a source that defaults to "user", the chat
 * id, and optional value, feedback, language-change and next-page fields.
 */
package no.ixvora.chatsdk.chat.models

data class KindlyEventUIAction(
    val type: KindlyUIActionType,
    val source: String = "user",
    val chatId: String,
    val value: Map<String, Any?>? = null,
    val feedbackType: String? = null,
    val feedbackValue: Map<String, Any>? = null,
    val languageCode: String? = null,
    val languageName: String? = null,
    val previousLanguageCode: String? = null,
    val previousLanguageName: String? = null,
    val nextPage: String? = null
) {
    /**
     * Maps triggerType to source and itemId to chatId, and leaves the feedback, language and page
     * fields null.
     */
    constructor(actionType: KindlyUIActionType, triggerType: String, itemId: String, payload: Map<String, Any?>?) :
        this(type = actionType, source = triggerType, chatId = itemId, value = payload)
}
