/*
 * Forwards any failure Throwable unchanged to the supplied reject callback.
 */
package no.ixvora.chatsdk.chat.sdk.domain

class LeaveHandoverQueueFailure(
    private val reject: (Throwable) -> Unit
) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        reject(it)
    }
}
