/*
 * Runs GreetResult through calls.wrapResult, then calls resolve on a successful Result or reject
 * with its exception.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

internal class GreetRequest(
    private val calls: NetworkCalls,
    private val resolve: (Unit) -> Unit,
    private val reject: (Throwable) -> Unit
) {

    suspend operator fun invoke() {
        val wrapped = calls.wrapResult { GreetResult(calls)() }

        wrapped
            .onSuccess { resolve(it) }
            .exceptionOrNull()?.let {
                reject(it)
            }
    }

}
