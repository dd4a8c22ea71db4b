/*
 * A callback with the four-parameter feedback signature: the current step, an optional emoji
 * selection, an optional button selection and optional text. Its body discards all of them.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import no.ixvora.chatsdk.chat.presentation.feedback.FeedbackStep
import no.ixvora.chatsdk.chat.presentation.feedback.views.ButtonSelection
import no.ixvora.chatsdk.chat.presentation.feedback.views.EmojiSelection

private object FeedbackStepCallback : (
    FeedbackStep,
    EmojiSelection?,
    ButtonSelection?,
    String?
) -> Unit {
    override fun invoke(
        currentStep: FeedbackStep,
        emojiSelection: EmojiSelection?,
        buttonSelection: ButtonSelection?,
        text: String?
    ) {
        // Intentionally does nothing
    }
}
