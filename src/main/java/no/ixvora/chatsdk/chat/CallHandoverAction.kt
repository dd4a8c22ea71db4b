/*
 * Wraps a handover listener as a no-argument callback that forwards each call to callHandover.
 */
package no.ixvora.chatsdk.chat

import no.ixvora.chatsdk.chat.common.CallbackHandover

internal class CallHandoverAction(private val handoverListener: CallbackHandover) :
    () -> Unit {
    override fun invoke() = handoverListener.callHandover()
}
