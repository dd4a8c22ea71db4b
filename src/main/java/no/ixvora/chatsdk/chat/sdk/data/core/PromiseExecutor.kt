package no.ixvora.chatsdk.chat.sdk.data.core

/**
 * Executes the promise executor with resolve and reject functions
 *
 * @param block Function that runs inside promise constructor
 */
private suspend fun <T> Promise<T>.runExecutor(block: suspend ((T) -> Unit, (Throwable) -> Unit) -> Unit) {
    try {
        block(
            ResolveFunction(this),
            RejectFunction(this)
        )
    } catch (e: Throwable) {
        // Anything the executor throws rejects the promise instead of escaping.
        _reject(e)
    }
}
