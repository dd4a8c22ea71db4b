/*
 * Success callback for a button-step feedback submission. Given the server response, it first
 * records the returned feedback ID in LifecycleVars, then publishes a SUBMIT_FEEDBACK UI event
 * through KindlyEventManager. The constructor captures the user's trigger type, language, rating
 * system, emoji and button choices, and they are copied into the event's nested feedbackValue map.
 * The ID is stored outside the try block, so it is kept even when building or emitting the event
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

internal class ButtonFeedbackSubmitted(
    private val feedbackTriggerType: TriggerTypeSDK,
    private val languageCode: String,
    private val ratingSystem: Int,
    private val emojiSelection: EmojiSelection,
    private val buttonSelection: ButtonSelection,
) : (SubmitFeedbackResponse) -> Unit {

    /**
     * Stores the ID before it emits the event. Exceptions raised while emitting are handed to
     * ExceptionLogger and are not rethrown to the caller.
     */
    override fun invoke(response: SubmitFeedbackResponse) {
        Logger.log(
            LogLevelEnum.VERBOSE, "FeedbackBottomSheet",
            "feedback (button step) submitted successfully with ID: ${response.feedbackId}"
        )

        // Store the feedback ID based on trigger type
        if (feedbackTriggerType == TriggerTypeSDK.HANDOVER_CONVERSATION) {
            // Only HANDOVER_CONVERSATION takes this branch. Every other trigger type goes to
            // botFeedbackId in the else branch.
            LifecycleVars.handoverFeedbackId = response.feedbackId
        } else {
            LifecycleVars.botFeedbackId = response.feedbackId
        }

        // Emit submit feedback UI event
        try {
            // Resolves Session from the SDK's own Koin container. If the lookup fails it throws
            // inside the try, and the catch below handles it.
            val session = MyIsolatedKoinContext.koin.get<Session>()
            // A null chatId becomes an empty string. The timestamp is epoch seconds as a Double
            // that keeps the milliseconds: 1500 ms gives 1.5.
            val action = KindlyEventUIAction(
                type = KindlyUIActionType.SUBMIT_FEEDBACK,
                source = "user",
                chatId = session.chatId ?: "",
                value = mapOf(
                    "timestamp" to System.currentTimeMillis() / 1000.0,
                    "feedbackType" to "PREDEFINED_BUTTONS",
                    "feedbackValue" to mapOf(
                        "language_code" to languageCode,
                        "rating_system" to ratingSystem,
                        "trigger_type" to feedbackTriggerType,
                        "rating" to emojiSelection.text,
                        "sentiment" to emojiSelection.sentiment,
                        "buttons_chosen" to buttonSelection.titles,
                    )
                )
            )
            // These VERBOSE lines bracket emitUI. If the "about to emit" line is logged and the
            // "emitted" line is not, emitUI failed.
            Logger.log(
                LogLevelEnum.VERBOSE,
                "FeedbackBottomSheet",
                "about to emit submit feedback UI event (button step)",
            )
            KindlyEventManager.emitUI(action)
            Logger.log(
                LogLevelEnum.VERBOSE,
                "FeedbackBottomSheet",
                "submit feedback UI event emitted successfully (button step)",
            )
        } catch (exception: Exception) {
            // Only Exception is caught, so Errors still propagate. The prefix is passed as a
            // StringBuilder, together with Logger, the level and the tag.
            ExceptionLogger.logException(
                exception,
                StringBuilder("error in submit feedback UI event emission (button step): "),
                Logger,
                LogLevelEnum.ERROR,
                "FeedbackBottomSheet"
            )
        }
    }
}
