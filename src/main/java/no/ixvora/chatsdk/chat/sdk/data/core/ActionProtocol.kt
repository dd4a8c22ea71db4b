/*
 * Supplies an action that ActionHelper.enqueueActions queues in the default Enqueue mode.
 */
package no.ixvora.chatsdk.chat.sdk.data.core

import kotlinx.coroutines.CompletableDeferred

interface ActionProtocol {
    val action: suspend () -> CompletableDeferred<Unit>?
}
