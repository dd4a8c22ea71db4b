@file:JvmName("PromiseKt")

package no.ixvora.chatsdk.chat.sdk.data.core

suspend fun <T> Promise<T>.awaitPromise(): T = this.await()

/**
 * Helper function similar to Promise.all
 */
fun <T> whenAll(promises: List<Promise<T>>): Promise<List<T>> = Promise { resolve, reject ->
    @Suppress("UNCHECKED_CAST")
    val allResults = MutableList<T?>(promises.size) { null }
    // Counts down on each fulfilment; the combined promise resolves at zero.
    var remainingPromises = promises.size

    promises.forEachIndexed { index, promise ->
        promise
            .then {
                // Writing by index keeps results in input order, whatever order they finish.
                allResults[index] = it
                remainingPromises -= 1
                if (remainingPromises == 0) {
                    resolve.invoke(allResults.filterNotNull())
                }
            }
            .catch_ {
                // Any single rejection rejects the combined promise.
                reject.invoke(it)
            }
    }
}
