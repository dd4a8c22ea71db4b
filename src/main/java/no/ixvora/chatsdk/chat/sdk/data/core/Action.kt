/*
 * Holds one queued unit of work: its id, optional tag, perform mode and any collector job that
 * triggers it.
 */
package no.ixvora.chatsdk.chat.sdk.data.core

import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

class Action(
    val id: UUID,
    val action: suspend () -> CompletableDeferred<Unit>?,
    val tag: String? = null,
    var observer: Job? = null,
    var perform: ActionPerformEnum
) {
    suspend fun execute(): CompletableDeferred<Unit>? {
        return action()
    }
}
