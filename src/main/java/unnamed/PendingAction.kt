package unnamed

import java.util.UUID

/**
 * Represents a pending action.
 *
 * @property id A unique identifier for the pending action.
 * @property action A suspendable function that performs the action.
 */
class PendingAction(
    val id: UUID,
    val action: suspend () -> Any?,
    holder: BaseHolder,
)
