/*
 * Supplies the callback for the TopBar's nested feedback form; it discards all four arguments,
 * nulls included, so nothing from that form is stored or forwarded here.
 */
package no.ixvora.chatsdk.chat.presentation.mainscreen

import no.ixvora.chatsdk.chat.presentation.feedback.FeedbackStep
import no.ixvora.chatsdk.chat.presentation.feedback.views.ButtonSelection
import no.ixvora.chatsdk.chat.presentation.feedback.views.EmojiSelection

/** No-op nested TopBar feedback-step callback; no captures. */
internal object TopBarNestedFeedbackStepHandler : (FeedbackStep, EmojiSelection?, ButtonSelection?, String?) -> Unit {
    override fun invoke(feedbackStep: FeedbackStep, emojiSelection: EmojiSelection?, buttonSelection: ButtonSelection?, comment: String?) { }
}
