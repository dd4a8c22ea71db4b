/*
 * A no-op callback for any place that needs a no-argument action.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

private object EmptyAction : () -> Unit {
    override fun invoke() { /* Empty implementation */ }
}
