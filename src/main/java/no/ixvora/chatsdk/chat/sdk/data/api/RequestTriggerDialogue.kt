/*
 * Logs a proactive "trigger_dialogue" metric for an exchange id, then asks the backend to start
 * that dialogue and reports the outcome through resolve or reject. Both HTTP errors and empty
 * bodies become exceptions reported with Sentry tags. Failures thrown by the call itself skip
 * Sentry and go straight to reject.
 */
package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.core.SentryHelper
import no.ixvora.chatsdk.chat.core.metrics.MetricKeys
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.sdk.data.entity.MessageActionResponse

internal suspend fun NetworkCalls.triggerDialogueRequest(
    id: String,
    reject: (Throwable) -> Unit,
    resolve: (MessageActionResponse) -> Unit
) {
    // The metric is sent before the request, so it is recorded even when the request later fails.
    MetricsService.sendEvent(MetricKeys.PROACTIVE_EVENT, labels = mapOf(
        "action" to "trigger_dialogue",
        "exchange_id" to id
    ))
    
    wrapResult {
        TriggerDialogueResult(this, id)()
    }.onSuccess { response ->
        if (response.isSuccessful) {
            // A success status with no body still counts as a failure; it is tagged "null_body"
            // and rejected.
            response.body()?.let {
                resolve(it)
            } ?: run {
                val exception = Exception("Response body is null")
                SentryHelper.reportError(
                    throwable = exception,
                    tags = mapOf(
                        "error_type" to "null_body"
                    )
                )
                reject(exception)
            }
        } else {
            val exception =
                Exception("${response.errorBody()?.string()}")
            // The status code is attached as a tag so non-2xx failures can be grouped by code.
            SentryHelper.reportError(
                throwable = exception,
                tags = mapOf(
                    "status_code" to response.code().toString(),
                    "error_type" to "http_error"
                )
            )
            reject(exception)
        }
    }.onFailure { error ->
        reject(error)
    }
}
