/*
 * No-op callback for places that need a () -> Unit but should do nothing.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

internal object InputEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
