package no.ixvora.chatsdk.chat.sdk.data.core

/**
 * Executes the callback with this promise
 */
private suspend fun <T> Promise<T>.executeCallbacks(callback: (Promise<T>) -> Unit) {
    // Hands over the promise itself, so the callback reads its state.
    callback.invoke(this)
}
