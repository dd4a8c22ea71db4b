/*
 * Suspends until the deferred completes, and rethrows its failure if it was completed
 * exceptionally.
 */
package no.ixvora.chatsdk.chat.sdk.domain

import kotlinx.coroutines.CompletableDeferred

/** Awaits socket connection establishment. */
internal suspend fun awaitSocketConnected(socketConnected: CompletableDeferred<Unit>) {
    socketConnected.await()
}
