package unnamed

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs a pending action asynchronously within a [CoroutineScope].
 *
 * This function takes a [PendingAction] and executes its action. If the action returns a
 * [CompletableDeferred], it registers a completion handler that removes the pending action
 * from the registry once the deferred completes, unless it was cancelled. The function also
 * launches a coroutine to await the completion of the deferred action. Otherwise the pending
 * action is removed from the registry right away.
 *
 * @receiver The [CoroutineScope] in which the function is executed, allowing the launch
 *           of asynchronous tasks in a structured way.
 * @param pending The [PendingAction] to run. It should contain the action to be performed
 *                and a unique identifier for the action.
 */
suspend fun CoroutineScope.runPendingAction(pending: PendingAction) {
    // The action must return a CompletableDeferred or null; any other result fails this cast.
    val completable = pending.action.invoke() as CompletableDeferred<*>?

    if (completable != null) {
        completable.invokeOnCompletion { cause ->
            if (cause !is CancellationException) {
                synchronized(ActionRegistry.actions) { ActionRegistry.actions.removeAll { it.id == pending.id } }
            }
        }
        // Awaiting in a child keeps this scope open until the deferred completes and rethrows its
        // failure here.
        launch {
            completable.await()
        }
    } else {
        // A null result means there is nothing to wait on, so the entry is removed at once.
        synchronized(ActionRegistry.actions) { ActionRegistry.actions.removeAll { it.id == pending.id } }
    }
}
