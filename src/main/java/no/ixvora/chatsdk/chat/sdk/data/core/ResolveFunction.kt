package no.ixvora.chatsdk.chat.sdk.data.core

/**
 * Resolve callback bound to the given promise
 */
internal class ResolveFunction<T>(private val promise: Promise<T>) : (T) -> Unit {
    /**
     * Passes the value on to the bound promise's own resolution.
     */
    override fun invoke(value: T) = promise._resolve(value)
}
