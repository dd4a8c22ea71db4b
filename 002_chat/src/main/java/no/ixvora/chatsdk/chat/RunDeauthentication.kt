/*
 * Mirrors the deauthentication Result into the given deferred, and also fails it on thrown
 * exceptions.
 */
package no.ixvora.chatsdk.chat

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred

import no.ixvora.chatsdk.chat.core.SDKDependencies

internal suspend fun runDeauthentication(completion: CompletableDeferred<Unit>) {
    try {
        SDKDependencies.authGenerator.deauthenticate().fold(
            onSuccess = { completion.complete(Unit) },
            onFailure = { completion.completeExceptionally(it) },
        )
    } catch (ce: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being stored as a failure.
        throw ce
    } catch (e: Exception) {
        completion.completeExceptionally(e)
    }
}
