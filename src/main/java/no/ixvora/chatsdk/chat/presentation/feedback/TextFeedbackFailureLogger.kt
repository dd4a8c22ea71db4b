/*
 * Logs a failed text-step feedback submission at ERROR level under the FeedbackBottomSheet tag,
 * with the throwable's string form in the message.
 */
package no.ixvora.chatsdk.chat.presentation.feedback

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger

internal object TextFeedbackFailureLogger : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Logger.log(
            LogLevelEnum.ERROR,
            "FeedbackBottomSheet",
            "failed to submit feedback: $it",
        )
    }
}
