/*
 * Forwards the promise's error to onRejected only when its state is REJECTED; otherwise does
 * nothing.
 */
package no.ixvora.chatsdk.chat.sdk.data.core

private class CatchCallback(private val onRejected: (Throwable) -> Unit) : (Promise<*>) -> Unit {
    override fun invoke(promise: Promise<*>) {
        if (promise.state == Promise.State.REJECTED) {
            onRejected(promise.error!!)
        }
    }
}
