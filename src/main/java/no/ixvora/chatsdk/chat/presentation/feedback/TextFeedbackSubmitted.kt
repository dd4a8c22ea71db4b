/*
 * Success callback for a text-step feedback submission, the step that carries the fullest payload.
 * It stores the response's feedback ID in LifecycleVars according to the trigger type, then calls
 * LifecycleVars.clearFeedbackIds with that same trigger type, and only then emits a
 * SUBMIT_FEEDBACK UI event with feedbackType FREEFORM_TEXT. The nested feedbackValue map combines
 * the emoji's text and sentiment, the chosen button titles and the free-form text. Storing and
 * clearing both run before the try block, so neither is skipped when the Koin lookup or emitUI
 * throws.
 */
package no.ixvora.chatsdk.chat.presentation.feedback

import no.ixvora.chatsdk.chat.ExceptionLogger
import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger
import no.ixvora.chatsdk.chat.core.MyIsolatedKoinContext
import no.ixvora.chatsdk.chat.models.KindlyEventManager
import no.ixvora.chatsdk.chat.models.KindlyEventUIAction
import no.ixvora.chatsdk.chat.models.KindlyUIActionType
import no.ixvora.chatsdk.chat.presentation.feedback.views.ButtonSelection
import no.ixvora.chatsdk.chat.presentation.feedback.views.EmojiSelection
import no.ixvora.chatsdk.chat.sdk.data.core.LifecycleVars
import no.ixvora.chatsdk.chat.sdk.data.core.Session
import no.ixvora.chatsdk.chat.sdk.data.entity.attachment.response.SubmitFeedbackResponse
import no.ixvora.chatsdk.chat.sdk.data.entity.settings.TriggerTypeSDK

internal class TextFeedbackSubmitted(
    private val feedbackTriggerType: TriggerTypeSDK,
    private val languageCode: String,
    private val ratingSystem: Int,
    private val emojiSelection: EmojiSelection,
    private val buttonSelection: ButtonSelection,
    private val textValue: String,
) : (SubmitFeedbackResponse) -> Unit {

    /**
     * Runs in a fixed order: store the ID, clear the IDs for this trigger type, then emit. Only
     * the emitting part is guarded, and its failures are logged rather than rethrown.
     */
    override fun invoke(response: SubmitFeedbackResponse) {
        Logger.log(
            LogLevelEnum.VERBOSE,
            "FeedbackBottomSheet",
            "feedback (text step) submitted successfully with ID: ${response.feedbackId}",
        )

        // Store the feedback ID based on trigger type
        if (feedbackTriggerType == TriggerTypeSDK.HANDOVER_CONVERSATION) {
            // Only HANDOVER_CONVERSATION takes this branch. Every other trigger type writes
            // botFeedbackId instead.
            LifecycleVars.handoverFeedbackId = response.feedbackId
        } else {
            LifecycleVars.botFeedbackId = response.feedbackId
        }

        // Clear the stored feedback IDs for this trigger type
        LifecycleVars.clearFeedbackIds(feedbackTriggerType)

        // Emit submit feedback UI event
        try {
            // If Koin has no Session, this throws into the catch below. The LifecycleVars changes
            // above have already been made by then.
            val session = MyIsolatedKoinContext.koin.get<Session>()
            // A null chatId becomes an empty string. The timestamp is epoch seconds with a
            // fractional part: 1250 ms gives 1.25. textValue is sent exactly as given, including
            // when it is empty.
            val action = KindlyEventUIAction(
                type = KindlyUIActionType.SUBMIT_FEEDBACK,
                source = "user",
                chatId = session.chatId ?: "",
                value = mapOf(
                    "timestamp" to System.currentTimeMillis() / 1000.0,
                    "feedbackType" to "FREEFORM_TEXT",
                    "feedbackValue" to mapOf(
                        "language_code" to languageCode,
                        "rating_system" to ratingSystem,
                        "trigger_type" to feedbackTriggerType,
                        "rating" to emojiSelection.text,
                        "sentiment" to emojiSelection.sentiment,
                        "buttons_chosen" to buttonSelection.titles,
                        "freeform_text" to textValue
                    )
                )
            )
            Logger.log(
                LogLevelEnum.VERBOSE,
                "FeedbackBottomSheet",
                "about to emit submit feedback UI event (text step)",
            )
            // Bracketed by VERBOSE logs, so a missing second log line shows that emitUI threw.
            KindlyEventManager.emitUI(action)
            Logger.log(
                LogLevelEnum.VERBOSE,
                "FeedbackBottomSheet",
                "submit feedback UI event emitted successfully (text step)",
            )
        } catch (exception: Exception) {
            // Catches Exception but not Error. The message prefix is passed as a StringBuilder,
            // together with Logger, the ERROR level and the tag.
            ExceptionLogger.logException(
                exception,
                StringBuilder("error in submit feedback UI event emission (text step): "),
                Logger,
                LogLevelEnum.ERROR,
                "FeedbackBottomSheet"
            )
        }

    }
}
