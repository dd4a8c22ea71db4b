/*
 * A no-op callback: invoking it does nothing and returns Unit.
 */
package no.ixvora.chatsdk.chat.presentation.feedback

internal object FeedbackBottomSheetEmptyAction : () -> Unit {
    override fun invoke() { }
}
