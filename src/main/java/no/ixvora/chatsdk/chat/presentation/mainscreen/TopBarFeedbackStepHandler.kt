/*
 * Supplies the TopBar's feedback-step callback, which drops every step, selection and comment,
 * including nulls, so TopBar feedback input has no effect through this handler.
 */
package no.ixvora.chatsdk.chat.presentation.mainscreen

import no.ixvora.chatsdk.chat.presentation.feedback.FeedbackStep
import no.ixvora.chatsdk.chat.presentation.feedback.views.ButtonSelection
import no.ixvora.chatsdk.chat.presentation.feedback.views.EmojiSelection

/** No-op TopBar feedback-step callback; no captures. */
internal object TopBarFeedbackStepHandler : (FeedbackStep, EmojiSelection?, ButtonSelection?, String?) -> Unit {
    override fun invoke(feedbackStep: FeedbackStep, emojiSelection: EmojiSelection?, buttonSelection: ButtonSelection?, comment: String?) { }
}
