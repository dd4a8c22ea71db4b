/*
 * Keeps one process-wide list of actions and runs each in GlobalScope: at once, when
 * executeActions is called, or when a watched flow emits a matching value. enqueueAction adds an
 * action and starts Now or dynamic ones. performAction removes an action from the list once its
 * returned deferred completes, or at once if it returned null. The list is guarded by locking on
 * itself, and isExecutingActions blocks a second batch until no Enqueue actions remain.
 */
package no.ixvora.chatsdk.chat.sdk.data.core

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.core.LoggerEnum

object ActionHelper {
    private val tag = LoggerEnum("ActionHelper")
    private val actionQueue: MutableList<Action> = mutableListOf()
    private val actionsUpdated = MutableStateFlow<Action?>(null)
    /**
     * True from the moment executeActions starts a batch until removals leave no Enqueue actions,
     * or clearActions runs.
     */
    private var isExecutingActions = false


    private fun <T : Comparable<T>> subscribeToDynamicType(action: Action, type: ActionPerformDynamicTypeEnum<T>) {
        when (type) {
            is ActionPerformDynamicTypeEnum.Bond -> {
                val observer = type.publisher.onEach {
                    // Every emission equal to matchValue starts a run; the job is cancelled once a
                    // run completes, so later matches stop triggering.
                    if (it == type.matchValue) {
                        performAction(action)
                    }
                }.launchIn(GlobalScope)

                action.observer = observer
            }
        }
    }
    private fun performAction(action: Action) {
        GlobalScope.launch {
            val result = action.execute()

            if (result != null) {

                // Cancellation only stops the flow observer and leaves the action in the list;
                // normal or failed completion also removes it.
                result.invokeOnCompletion { cause ->
                    if (cause is CancellationException) {
                        // Handle cancellation
                        action.observer?.cancel()
                    } else {
                        // Completed normally or failed
                        removeAction(action.id)
                        action.observer?.cancel()
                    }
                }

                launch {
                    result.await()
                }
            } else {
                // A null result counts as finished at once.
                removeAction(action.id)
                action.observer?.cancel()
            }
        }
    }

    fun enqueueAction(action: suspend () -> CompletableDeferred<Unit>?, tag: String? = null, perform: ActionPerformEnum? = null): UUID {
        val id = UUID.randomUUID()
        val newAction = Action(id, action, tag, null, perform ?: ActionPerformEnum.Enqueue)
        synchronized(actionQueue) { actionQueue.add(newAction) }

        // Enqueue actions wait for executeActions; Now runs immediately; dynamic modes start
        // collecting their flow.
        when (val item = newAction.perform) {
            is ActionPerformEnum.Enqueue -> {}
            is ActionPerformEnum.Now -> performAction(newAction)
            is ActionPerformEnum.DynamicBool -> {
                subscribeToDynamicType(newAction, item.dynamicType)
            }
            is ActionPerformEnum.DynamicInt -> {
                subscribeToDynamicType(newAction, item.dynamicType)
            }
            is ActionPerformEnum.DynamicString -> {
                subscribeToDynamicType(newAction, item.dynamicType)
            }
        }

        actionsUpdated.value = newAction

        return id
    }

    suspend fun enqueueActions(actions: Array<suspend () -> CompletableDeferred<Unit>?>): List<UUID> {
        val ids: MutableList<UUID> = mutableListOf()
        actions.forEach { action ->
            ids.add(enqueueAction(action))
        }

        return ids
    }

    suspend fun enqueueActions(actions: Array<ActionProtocol>): List<UUID> {
        val ids: MutableList<UUID> = mutableListOf()
        actions.forEach { action ->
            ids.add(enqueueAction(action.action))
        }

        return ids
    }


    fun removeAction(id: UUID) {
        synchronized(actionQueue) {
            actionQueue.removeAll{ it.id == id }
            // Removing the last Enqueue action lets the next executeActions call start a new
            // batch.
            if (noMoreEnqueueActions()) isExecutingActions = false
        }
    }

    fun removeAction(tag: String) {
        synchronized(actionQueue) {
            actionQueue.removeAll{ it.tag == tag }
            if (noMoreEnqueueActions()) isExecutingActions = false
        }
    }

    fun clearActions() {
        synchronized(actionQueue) {
            actionQueue.clear()
            isExecutingActions = false
        }
    }

    fun executeActions() {
        val pending = synchronized(actionQueue) {
            // Returns without running anything while a batch is in progress or the list is empty.
            if (isExecutingActions || actionQueue.isEmpty()) return

            isExecutingActions = true
            // Snapshot taken under the lock so performAction's removals cannot disturb the
            // iteration below.
            actionQueue.toList()
        }

        pending.forEach {
            // Now and dynamic actions are skipped here; they are started by enqueueAction or by
            // their flow.
            if (it.perform is ActionPerformEnum.Enqueue) {
                performAction(it)
            }
        }
    }

    fun noMoreEnqueueActions(): Boolean {
        return synchronized(actionQueue) { actionQueue.none { it.perform is ActionPerformEnum.Enqueue } }
    }
}
