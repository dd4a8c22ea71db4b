/*
 * A function object that returns its Int argument unchanged.
 */
package no.ixvora.chatsdk.chat.presentation.feedback

internal object FeedbackBottomSheetIntIdentitySecond : (Int) -> Int {
    override fun invoke(it: Int): Int = it
}
