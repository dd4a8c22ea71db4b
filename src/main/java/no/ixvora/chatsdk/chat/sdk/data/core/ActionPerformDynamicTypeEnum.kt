/*
 * Bond condition: the action runs whenever publisher emits a value equal to matchValue.
 */
package no.ixvora.chatsdk.chat.sdk.data.core

import kotlinx.coroutines.flow.Flow

sealed class ActionPerformDynamicTypeEnum<Value : Comparable<Value>> {
    data class Bond<Value: Comparable<Value>>(val publisher: Flow<Value>, val matchValue: Value): ActionPerformDynamicTypeEnum<Value>()
}
