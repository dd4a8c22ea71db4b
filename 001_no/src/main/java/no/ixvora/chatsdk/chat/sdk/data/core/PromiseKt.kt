/*
 * Bridges Promise to coroutines and merges a list of promises into one that yields all results in
 * input order or the first failure.
 */
package no.ixvora.chatsdk.chat.sdk.data.core

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReferenceArray

suspend fun <T> Promise<T>.awaitPromise(): T {
    return await()
}

fun <T> whenAll(promises: List<Promise<T>>): Promise<List<T>> {
    return Promise { onSuccess, onFailure ->
        if (promises.isEmpty()) {
            onSuccess(emptyList())
            return@Promise
        }

        val results = AtomicReferenceArray<T?>(promises.size)
        val remaining = AtomicInteger(promises.size)
        val failed = AtomicBoolean(false)

        promises.forEachIndexed { index, promise ->
            promise.then { result ->
                if (!failed.get()) {
                    results.set(index, result)
                    // Only the last success to arrive delivers the index-ordered results.
                    if (remaining.decrementAndGet() == 0) {
                        onSuccess((0 until results.length()).mapNotNull { results.get(it) })
                    }
                }
            }.catch_ { error ->
                if (failed.compareAndSet(false, true)) {
                    onFailure(error)
                }
            }
        }
    }
}
