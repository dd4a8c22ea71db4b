/*
 * Passes the promise's value, unchecked-cast to T, to onFulfilled only when its state is
 * FULFILLED.
 */
package no.ixvora.chatsdk.chat.sdk.data.core

private class ThenCallback<T>(private val onFulfilled: (T) -> Unit) : (Promise<*>) -> Unit {
    
    @Suppress("UNCHECKED_CAST")
    override fun invoke(promise: Promise<*>) {
        if (promise.state == Promise.State.FULFILLED) {
            onFulfilled(promise.value!! as T)
        }
    }
}
