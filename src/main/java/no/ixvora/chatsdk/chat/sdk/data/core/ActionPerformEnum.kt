/*
 * Chooses when ActionHelper runs an action: immediately, on executeActions, or when an Int,
 * Boolean or String flow matches a value.
 */
package no.ixvora.chatsdk.chat.sdk.data.core

sealed class ActionPerformEnum {
    object Now : ActionPerformEnum()
    object Enqueue : ActionPerformEnum()
    class DynamicInt(val dynamicType: ActionPerformDynamicTypeEnum<Int>) : ActionPerformEnum()
    class DynamicBool(val dynamicType: ActionPerformDynamicTypeEnum<Boolean>) : ActionPerformEnum()
    class DynamicString(val dynamicType: ActionPerformDynamicTypeEnum<String>) : ActionPerformEnum()

    val isEnqueued: Boolean
        get() = this is Enqueue
}
