package no.ixvora.chatsdk.chat.sdk.domain

import kotlinx.coroutines.CompletableDeferred

/**
 * Waits for the Pusher subscription completion signal.
 */
internal suspend fun awaitSubscribed(subscribed: CompletableDeferred<Unit>) {
    // Suspends until the deferred is completed, and returns at once if it already is.
    subscribed.await()
}
