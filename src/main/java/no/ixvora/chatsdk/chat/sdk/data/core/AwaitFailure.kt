/*
 * Resumes the suspended coroutine by throwing the given error at its suspension point.
 */
package no.ixvora.chatsdk.chat.sdk.data.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

private class AwaitFailure<T>(private val cont: Continuation<T>) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) = cont.resumeWithException(error)
}
