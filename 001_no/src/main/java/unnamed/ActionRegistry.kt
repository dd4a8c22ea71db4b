package unnamed

import kotlinx.coroutines.flow.MutableStateFlow
import no.ixvora.chatsdk.chat.core.LoggerEnum

object ActionRegistry {
    private val logger = LoggerEnum(ActionRegistry::class.java.simpleName)

    /**
     * A list of [PendingAction] instances that are waiting to be processed or executed.
     */
    val actions = ArrayList<PendingAction>()
    /**
     * The inferred type is MutableStateFlow<Nothing?>, so null is its only possible value.
     */
    val state = MutableStateFlow(null)
}
