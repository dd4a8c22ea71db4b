package no.ixvora.chatsdk.chat.sdk.data.core

/**
 * Reject callback bound to the given promise
 */
internal class RejectFunction(private val promise: Promise<*>) : (Throwable) -> Unit {
    /**
     * Passes the error on to the bound promise's own rejection.
     */
    override fun invoke(error: Throwable) = promise._reject(error)
}
