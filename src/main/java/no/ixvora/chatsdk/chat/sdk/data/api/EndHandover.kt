/*
 * Sends the end-handover request and hands the outcome to one of two callbacks. The call goes
 * through wrapResult, so a thrown failure reaches reject without being reported to Sentry. An HTTP
 * success counts only when a body is present, and then resolve gets Unit. A missing body or a
 * non-2xx status is reported to Sentry with an error type before reject.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import kotlinx.coroutines.CoroutineScope
import no.ixvora.chatsdk.chat.core.SentryHelper

internal suspend fun NetworkCalls.endHandoverRequest(reject: (Throwable) -> Unit, resolve: (response: Unit) -> Unit) {
    wrapResult {
        EndHandoverResult(this)()
    }
        .onFailure(reject)
        .onSuccess { response ->
            if (response.isSuccessful) {
                // Even a successful status is rejected when the body is null, so success depends
                // on the server returning some body.
                val body = response.body()
                if (body != null) {
                    resolve(Unit)
                } else {
                    val exception = Exception("Response body is null")
                    SentryHelper.reportError(
                        exception,
                        extras = mapOf(
                            "error_type" to "null_body"
                        )
                    )
                    reject(exception)
                }
            } else {
                // The message is the raw error body text, or "null" when there is none.
                val exception = Exception("${response.errorBody()?.string()}")
                SentryHelper.reportError(
                    exception,
                    extras = mapOf(
                        "status_code" to "${response.code()}",
                        "error_type" to "http_error"
                    )
                )
                reject(exception)
            }
        }
}
