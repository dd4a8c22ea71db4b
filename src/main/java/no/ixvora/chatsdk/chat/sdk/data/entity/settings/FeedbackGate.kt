package no.ixvora.chatsdk.chat.sdk.data.entity.settings

internal enum class FeedbackDecision { SHOW_HANDOVER_FORM, SHOW_BOT_FORM, END_CHAT_WITHOUT_FEEDBACK }

internal val FeedbackFormDataSDK.allowsBotFeedbackAfterHandover: Boolean?
    get() = allowBotFeedbackAfterHandoverFeedback

/**
 * Which feedback form ends the chat: the handover form once after a takeover, then the bot form
 * unless a handover form was shown and the bot form does not allow feedback after it.
 */
internal object FeedbackGate {
    fun decide(
        handoverConversationFormExists: Boolean,
        takeoverInProgress: Boolean,
        handoverFeedbackFormShown: Boolean,
        botConversationFormExists: Boolean,
        allowsBotFeedbackAfterHandover: Boolean,
        takeoverExist: Boolean
    ): FeedbackDecision = when {
        (takeoverInProgress || takeoverExist) && handoverConversationFormExists && !handoverFeedbackFormShown ->
            FeedbackDecision.SHOW_HANDOVER_FORM
        botConversationFormExists && (!handoverFeedbackFormShown || allowsBotFeedbackAfterHandover) ->
            FeedbackDecision.SHOW_BOT_FORM
        else -> FeedbackDecision.END_CHAT_WITHOUT_FEEDBACK
    }
}
