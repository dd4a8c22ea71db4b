/*
 * Resumes the suspended coroutine, making the given value its result.
 */
package no.ixvora.chatsdk.chat.sdk.data.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

private class AwaitSuccess<T>(private val cont: Continuation<T>) : (T) -> Unit {
    override fun invoke(value: T) = cont.resume(value)
}
