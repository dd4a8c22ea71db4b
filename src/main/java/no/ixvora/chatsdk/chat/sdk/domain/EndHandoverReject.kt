/*
 * Function wrapper that passes any received Throwable straight to reject.
 */
package no.ixvora.chatsdk.chat.sdk.domain

private class EndHandoverReject(private val reject: (error: Throwable) -> Unit) :
    (Throwable) -> Unit {
    override fun invoke(p1: Throwable) {
        reject(p1)
    }
}
