package unnamed

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import no.ixvora.chatsdk.chat.core.LoggerEnum

object ActionRegistry {
    private val logger = LoggerEnum(ActionRegistry::class.java.simpleName)

    /**
     * A list of [PendingAction] instances that are waiting to be processed or executed. Callers
     * change it while holding its lock, since actions finish on background threads.
     */
    val actions = ArrayList<PendingAction>()
    /**
     * The action queued last, or null before any.
     */
    val state = MutableStateFlow<PendingAction?>(null)

    /**
     * Queues [action], publishes it as the current one and runs it in the background.
     */
    fun enqueue(action: suspend () -> Any?, holder: BaseHolder) {
        val pendingAction = PendingAction(UUID.randomUUID(), action, holder)
        synchronized(actions) { actions.add(pendingAction) }
        state.value = pendingAction
        CoroutineScope(Dispatchers.IO).launch { runPendingAction(pendingAction) }
    }
}
