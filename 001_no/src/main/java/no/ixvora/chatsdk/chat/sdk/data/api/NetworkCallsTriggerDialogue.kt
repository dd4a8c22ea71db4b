package no.ixvora.chatsdk.chat.sdk.data.api

import no.ixvora.chatsdk.chat.core.metrics.MetricKeys
import no.ixvora.chatsdk.chat.core.metrics.MetricsService
import no.ixvora.chatsdk.chat.sdk.data.entity.MessageActionResponse

/**
 * Triggers a dialogue for the given exchange and reports the outcome.
 */
internal suspend fun NetworkCalls.triggerDialogueInternal(
    id: String,
    resolve: (MessageActionResponse) -> Unit,
    reject: (Throwable) -> Unit,
) {
    // Metrics tracking - proactive event initiated
    MetricsService.sendEvent(MetricKeys.PROACTIVE_EVENT, labels = mapOf(
        "action" to "trigger_dialogue",
        "exchange_id" to id,
    ))
    // The metrics event is sent before the request, so it is recorded even when the call fails.
    // Exactly one of resolve or reject then runs.
    wrapResult { TriggerDialogueResult(this, id)() }
        .onSuccess { resolve(it) }
        .onFailure { reject(it) }
}
