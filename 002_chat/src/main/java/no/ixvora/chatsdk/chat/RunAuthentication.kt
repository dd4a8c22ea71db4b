/*
 * Runs one authentication attempt that reuses an existing token, then settles the given deferred:
 * success completes it, and an unauthenticated outcome or a thrown exception fails it.
 */
package no.ixvora.chatsdk.chat

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred

import no.ixvora.chatsdk.chat.core.SDKDependencies

internal suspend fun runAuthentication(completion: CompletableDeferred<Unit>) {
    try {
        val outcome = SDKDependencies.authGenerator.authenticateAndReport(reuseToken = true)
        if (outcome.outcome.authenticated) {
            completion.complete(Unit)
        } else {
            completion.completeExceptionally(
                IllegalStateException(
                    "Authentication failed: ${outcome.outcome.reason}",
                ),
            )
        }
    } catch (ce: CancellationException) {
        // Rethrown so the coroutine stops rather than recording cancellation as an auth failure.
        throw ce
    } catch (e: Exception) {
        completion.completeExceptionally(e)
    }
}
