/*
 * Turns a failed settings request into an API_REQUEST failure metric, then passes the same error
 * on to the reject callback.
 */
package no.ixvora.chatsdk.chat.sdk.domain

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import no.ixvora.chatsdk.chat.core.metrics.MetricKeys
import no.ixvora.chatsdk.chat.core.metrics.MetricsService

internal class SettingsFailureHandler(
    private val reject: (Throwable) -> Unit
) : (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        // 📊 METRICS: Track settings fetch failure
        val extraFields = mutableMapOf<String, String>(
            "status" to "failure"
        )

        // Only these two network exceptions get fixed labels: a timeout yields error_type timeout,
        // and any other error yields unknown.
        when (error) {
            is UnknownHostException -> {
                extraFields["error_type"] = "network_error"
                extraFields["error_message"] = "No internet connection"
            }
            is SocketTimeoutException -> {
                extraFields["error_type"] = "timeout"
                extraFields["error_message"] = "Request timeout"
            }
            else -> {
                extraFields["error_type"] = "unknown"
                // A null message falls back to fixed text, so this label is never null.
                extraFields["error_message"] = error.message ?: "Unknown error"
            }
        }

        MetricsService.sendEvent(MetricKeys.API_REQUEST, labels = extraFields)

        // Reject runs after the metric is sent, so the caller sees the failure only once it has
        // been recorded.
        reject(error)
    }
}
