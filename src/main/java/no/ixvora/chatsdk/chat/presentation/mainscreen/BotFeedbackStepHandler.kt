/*
 * Supplies a feedback-step callback whose body ignores every argument, including null emoji,
 * button or comment values, so a bot feedback form wired to it stores or sends nothing from here.
 */
package no.ixvora.chatsdk.chat.presentation.mainscreen

import no.ixvora.chatsdk.chat.presentation.feedback.FeedbackStep
import no.ixvora.chatsdk.chat.presentation.feedback.views.ButtonSelection
import no.ixvora.chatsdk.chat.presentation.feedback.views.EmojiSelection

/** No-op feedback-step callback used by `showBotFeedbackForm`; no captures. */
internal object BotFeedbackStepHandler : (FeedbackStep, EmojiSelection?, ButtonSelection?, String?) -> Unit {
    override fun invoke(feedbackStep: FeedbackStep, emojiSelection: EmojiSelection?, buttonSelection: ButtonSelection?, comment: String?) { }
}
