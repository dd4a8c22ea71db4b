package unnamed

/**
 * What a [PendingAction] is held by while it waits.
 */
abstract class BaseHolder

/**
 * The holder of actions that nothing else holds.
 */
object DefaultHolder : BaseHolder() {
    val instance: DefaultHolder get() = this
}
