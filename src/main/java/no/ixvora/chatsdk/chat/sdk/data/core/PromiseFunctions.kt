@file:JvmName("PromiseKt")

package no.ixvora.chatsdk.chat.sdk.data.core

import java.util.concurrent.atomic.AtomicInteger

suspend fun <T> Promise<T>.awaitPromise(): T = this.await()

/**
 * Helper function similar to Promise.all
 */
fun <T> whenAll(promises: List<Promise<T>>): Promise<List<T>> = Promise { resolve, reject ->
    @Suppress("UNCHECKED_CAST")
    val allResults = MutableList<T?>(promises.size) { null }
    // Counts down on each fulfilment, from whichever thread it runs on; the combined promise
    // resolves at zero, and at once for an empty list.
    val remainingPromises = AtomicInteger(promises.size)
    if (promises.isEmpty()) resolve.invoke(emptyList())

    promises.forEachIndexed { index, promise ->
        promise
            .then {
                // Writing by index keeps results in input order, whatever order they finish.
                allResults[index] = it
                if (remainingPromises.decrementAndGet() == 0) {
                    resolve.invoke(allResults.filterNotNull())
                }
            }
            .catch_ {
                // Any single rejection rejects the combined promise.
                reject.invoke(it)
            }
    }
}
